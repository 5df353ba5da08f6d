/*
 * Runs the whole launcher on an XCCDF 1.1 benchmark that sits beside its component files, then
 * checks console output, exit codes and the report files. One test makes three runs with the same
 * Launcher: answers left at their defaults, answers passed as -D options, and a second profile.
 * The other two tests copy the benchmark's directory with one edit to each file and check that the
 * run stops with a given exit code.
 */
package org.prirolio.tools.ciscat.impl.scap11;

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
 * An XCCDF 1.1 benchmark with its OVAL, CPE and OCIL components beside it, assessed through the
 * real start with each profile: the refined value is the question's default, answers come from the
 * console or -D, and the reports hold the results and the score.
 */
class Scap11IT {
	/**
	 * Absolute, so the launcher finds the file wherever the test runs. Its parent directory holds
	 * the component files that the later tests copy.
	 */
	static final String BENCHMARK = new File("src/test/resources/xccdf11/sample-xccdf.xml").getAbsolutePath();

	@Test
	void assessedWithBothProfilesAndAnswers(@TempDir Path dir) throws Exception {
		// The first argument is fed as console input. Its empty first line keeps the account value
		// at its default no_such_account, which the XML report records as the set value.
		Launcher l = new Launcher().run("\nY\n", "-a", "-b", BENCHMARK, "-p", "full", "-s", "-t", "-csv", "-x", "-r", dir.toString(), "-rn", "full");
		assertEquals(0, l.exit, l.out + l.err);
		assertTrue(l.out.contains("Which account must /etc/passwd hold? (no_such_account)"), l.out);
		// With the account left unfound, only the platform rule passes among the checked rules and
		// the score is 20.
		assertTrue(l.out.contains("/etc/passwd holds the account ...... Fail") && l.out.contains("The target is a Unix system ...... Pass")
				&& l.out.contains("/nonexistent/sample exists ...... Fail") && l.out.contains("Backups are taken daily ...... Not Checked")
				&& l.out.contains("XCCDF 1.1 Sample -- Score: 20.0"), l.out);
		// Report files are named from the -rn argument plus "-report" and the format's extension.
		String txt = Files.readString(dir.resolve("full-report.txt"));
		assertTrue(txt.contains("Score: 20.00") && txt.contains("pass  unix-family") && txt.contains("notchecked  manual"), txt);
		assertTrue(Files.readString(dir.resolve("full-report.csv")).contains("\"XCCDF 1.1 Sample\",\"full\",\"passwd-account\",\"/etc/passwd holds the account\",\"fail\""));
		assertTrue(Files.readString(dir.resolve("full-report.html")).contains("<td id=\"score\">20.00</td>"));
		assertTrue(Files.readString(dir.resolve("full-report.xml")).contains("<set-value idref=\"account\">no_such_account</set-value>"));

		// The account is given as root and the OCIL question as yes through -D, so the passwd and
		// backups rules pass and the score rises to 60.
		l.run("", "-a", "-b", BENCHMARK, "-p", "full", "-n", "-t", "-r", dir.toString(), "-rn", "answered", "-D", "account=root", "-D", "ocil:sample:question:1=yes");
		assertEquals(0, l.exit, l.out + l.err);
		// This run passes -n where the first passed -s, and it must leave no HTML report.
		assertFalse(dir.resolve("answered-report.html").toFile().exists());
		txt = Files.readString(dir.resolve("answered-report.txt"));
		assertTrue(txt.contains("Score: 60.00") && txt.contains("pass  passwd-account") && txt.contains("pass  backups"), txt);

		// The profile is asked for as Base, yet the report names it base. Its rules leave out
		// backups, and the score is 50.
		l.run("", "-a", "-b", BENCHMARK, "-p", "Base", "-t", "-r", dir.toString(), "-rn", "base");
		txt = Files.readString(dir.resolve("base-report.txt"));
		assertTrue(txt.contains("Profile: base\nTarget") && txt.contains("Score: 50.00") && txt.contains("pass  passwd-account") && !txt.contains("backups"), txt);
	}

	@Test
	void targetNotOfTheBenchmarksPlatformEndsTheRun(@TempDir Path dir) throws Exception {
		// Every file is copied with the platform unix changed to windows, so the benchmark no
		// longer applies to this target.
		for (File f : new File(BENCHMARK).getParentFile().listFiles()) {
			Files.writeString(dir.resolve(f.getName()), Files.readString(f.toPath()).replace(">unix<", ">windows<"));
		}
		Launcher l = new Launcher().run("", "-a", "-b", dir.resolve("sample-xccdf.xml").toString(), "-r", dir.toString(), "-D", "account=root");
		// Exit code 25, and no score is printed.
		assertEquals(25, l.exit, l.out + l.err);
		assertFalse(l.out.contains("Score"), l.out);
	}

	@Test
	void onlyAbstractProfilesEndWithNoProfile(@TempDir Path dir) throws Exception {
		// Every profile is marked abstract, so no profile can be chosen. The run exits with 12 and
		// prints ERR-CLI-0012.
		for (File f : new File(BENCHMARK).getParentFile().listFiles()) {
			Files.writeString(dir.resolve(f.getName()), Files.readString(f.toPath()).replace("<Profile id=", "<Profile abstract=\"true\" id="));
		}
		Launcher l = new Launcher().run("", "-a", "-b", dir.resolve("sample-xccdf.xml").toString(), "-r", dir.toString());
		assertEquals(12, l.exit, l.out + l.err);
		assertTrue(l.err.contains("ERR-CLI-0012"), l.err);
	}
}
