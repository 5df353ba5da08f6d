/*
 * Runs the sample ECL benchmark twice through the launcher. The first run answers the kernel
 * prompt on the console and asks for text, CSV, XML and HTML reports. The second run names the
 * profile by its title, answers with -D kernel=HP-UX, leaves out HTML with -n, and checks the
 * lower score and how the XML records the answer.
 */
package org.prirolio.tools.ciscat.impl.ecl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prirolio.tools.ciscat.Launcher;

/**
 * An ECL benchmark assessed through the real start: the answer given on the console or by -D
 * decides the kernel rule, and the reports hold the results and the score.
 */
class EclIT {
	static final String BENCHMARK = new File("src/test/resources/ecl/ecl-benchmark.xml").getAbsolutePath();

	@Test
	void assessedWithConsoleAndPropertyAnswers(@TempDir Path dir) throws Exception {
		// "Linux" answers the kernel prompt, whose default, SunOS, is shown in parentheses. The
		// "Y" line answers a later prompt.
		Launcher l = new Launcher().run("Linux\nY\n", "-a", "-b", BENCHMARK, "-p", "all", "-s", "-t", "-csv", "-x", "-r", dir.toString(), "-rn", "ecl");
		assertEquals(0, l.exit, l.out + l.err);
		assertTrue(l.out.contains("Which kernel should the target run? (SunOS)"), l.out);
		// Two passes out of three rules give a score of 66.67.
		assertTrue(l.out.contains("Rule 1/3  The kernel is Linux ...... Pass") && l.out.contains("Rule 2/3  /etc/passwd names root ...... Pass")
				&& l.out.contains("Rule 3/3  echo prints two ...... Fail") && l.out.contains("ECL Sample Benchmark -- Score: 66.67"), l.out);
		assertTrue(Files.readString(dir.resolve("ecl-report.txt")).contains("Score: 66.67\n\npass  kernel-name  The kernel is Linux\npass  passwd-root"));
		assertTrue(Files.readString(dir.resolve("ecl-report.csv")).contains("\"ECL Sample Benchmark\",\"all\",\"passwd-root\",\"/etc/passwd names root\",\"pass\""));
		assertTrue(Files.readString(dir.resolve("ecl-report.html")).contains("<td id=\"score\">66.67</td>"));
		assertTrue(Files.readString(dir.resolve("ecl-report.xml")).contains("<score>66.67</score>"));

		// "All rules" is the title of the profile whose id is all, so the profile is found by its
		// title. The -D answer replaces the console answer, so no input is given.
		l.run("", "-a", "-b", BENCHMARK, "-p", "All rules", "-n", "-t", "-x", "-r", dir.toString(), "-rn", "ecl2", "-D", "kernel=HP-UX");
		assertEquals(0, l.exit, l.out + l.err);
		assertFalse(dir.resolve("ecl2-report.html").toFile().exists());
		// HP-UX fails the kernel rule, which leaves one pass out of three: 33.33.
		assertTrue(Files.readString(dir.resolve("ecl2-report.txt")).contains("Score: 33.33\n\nfail  kernel-name  The kernel is HP-UX\n"));
		assertTrue(Files.readString(dir.resolve("ecl2-report.xml")).contains("<set-value idref=\"kernel\">HP-UX</set-value>"));
	}
}
