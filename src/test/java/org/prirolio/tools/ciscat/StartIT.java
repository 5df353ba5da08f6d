/*
 * Starts the packaged jar with basic options and checks the exit statuses and console text for
 * help, an unknown option, the version lines and the terms of use. The last test reuses one
 * Launcher, so its preferences directory carries the acceptance of the terms from run to run until
 * -c clears it.
 */
package org.prirolio.tools.ciscat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The start of the program: help, unknown options, version, terms of use and their reset.
 */
class StartIT {

	@Test
	void helpWithOptionAndWithoutArgumentsOrDisplay() throws Exception {
		Launcher l = new Launcher().run("", "-h");
		assertEquals(0, l.exit);
		assertTrue(l.out.contains(".sh [OPTIONS]") && l.out.contains("-b,--benchmark <FILENAME>"), l.out);
		// With no arguments at all, and a headless JVM, the help text is printed as well.
		assertTrue(new Launcher().run("").out.contains("-od,--oval-definitions"));
	}

	@Test
	void unknownOptionIsNamedAndFails() throws Exception {
		Launcher l = new Launcher().run("", "-zz");
		// The unknown option ends with 1 and is named in the error text.
		assertEquals(1, l.exit);
		assertTrue(l.err.contains("ERR-CLI-0001") && l.err.contains("-zz"), l.err);
	}

	@Test
	void versionLines() throws Exception {
		Launcher l = new Launcher().run("", "-a", "-v");
		assertEquals(0, l.exit);
		assertTrue(l.out.contains("Build Information - 1.0.0") && l.out.contains("Java Version - ") && l.out.contains("System OS: "), l.out);
	}

	@Test
	void termsAreAskedRememberedAndReset() throws Exception {
		Launcher l = new Launcher();
		// A fresh preferences root holds no acceptance, so -v without -a shows the terms; n
		// refuses them and ends with 20.
		l.run("n\n", "-v");
		assertEquals(20, l.exit);
		assertTrue(l.out.contains("Terms of Use") && l.err.contains("ERR-CLI-0020"), l.out + l.err);
		l.run("Y\n", "-v");
		assertEquals(0, l.exit);
		// Y was stored, so this run shows no terms and needs no input.
		l.run("", "-v");
		assertEquals(0, l.exit);
		assertFalse(l.out.contains("Terms of Use"));
		// -c resets the acceptance, so the next run asks again and, finding no input, ends with
		// 20.
		l.run("", "-c", "-v");
		assertEquals(0, l.exit);
		l.run("", "-v");
		assertEquals(20, l.exit);
		assertTrue(l.out.contains("Terms of Use"));
	}
}
