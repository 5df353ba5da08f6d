/*
 * Assesses a test SCAP 1.2 collection and a standalone XCCDF 1.2 benchmark by starting the
 * packaged jar, then checks the exit statuses, console lines, scores and written report files. The
 * run helper puts -a and -r with a fresh temporary directory ahead of each argument list, so a
 * test sees only the reports of its own runs. report reads one of those files by suffix, assuming
 * the prefix r from -rn r. Console input is a string, so the answers to prompts are scripted line
 * by line, or left empty.
 */
package org.prirolio.tools.ciscat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SCAP 1.2 collections and standalone XCCDF 1.2 benchmarks assessed through the command line:
 * data streams, profiles, tailoring, interactive values, reports and the error paths.
 */
class Scap12IT {
	/**
	 * Taken from target/test-classes and made absolute, since the jar runs with target as its
	 * working directory.
	 */
	private static final String CONTENT = new File("target/test-classes/scap12").getAbsolutePath();
	private static final String COLLECTION = CONTENT + "/test-collection.xml";

	@TempDir
	Path reports;

	private Launcher run(String input, String... args) throws Exception {
		// Three slots for -a, -r and the report directory, ahead of the caller's arguments.
		String[] all = new String[args.length + 3];
		all[0] = "-a";
		all[1] = "-r";
		all[2] = reports.toString();
		System.arraycopy(args, 0, all, 3, args.length);
		return new Launcher().run(input, all);
	}

	private String report(String suffix) throws Exception {
		// Only for runs with -rn r: the name is r followed by the suffix, e.g. r-report.csv.
		return Files.readString(reports.resolve("r" + suffix));
	}

	@Test
	void collectionWithEveryReport() throws Exception {
		// Two empty input lines answer two prompts with their defaults, such as the offered
		// account root.
		Launcher l = run("\n\n", "-s", "-b", COLLECTION, "-rn", "r", "-t", "-csv", "-x", "-arf", "-or", "-orx", "-y", "-D", "include.csv.headers=true");
		assertEquals(0, l.exit, l.out + l.err);
		assertTrue(l.out.contains("Loading Benchmark...\nValidating Benchmark...") && l.out.contains("Which account must exist? (root):"), l.out);
		assertTrue(l.out.contains("Rule 4/7  Account nosuchuser exists ...... Fail (") && l.out.contains("Rule 7/7  Windows only ...... Not Applicable ("), l.out);
		// 57.14285714285714 is 100 × 4/7 printed at full double precision, so any change in
		// weighting or rounding breaks the match.
		assertTrue(l.out.contains("Test Benchmark One -- Score: 57.14285714285714"), l.out);
		// The sorted listing must equal exactly these seven names, so any missing or extra file
		// fails.
		assertEquals("[r-arf.xml, r-oval-results.html, r-oval-results.xml, r-report.csv, r-report.html, r-report.txt, r-report.xml]",
				new TreeSet<>(Arrays.asList(reports.toFile().list())).toString());
		String html = report("-report.html");
		assertTrue(html.contains("<td>Level 1</td>") && html.contains("<td>57.14285714285714</td>") && html.contains("<td>notapplicable</td>"), html);
		assertTrue(report("-report.txt").contains("Unix family ... pass\nNo account nosuchuser ... pass"), report("-report.txt"));
		assertTrue(report("-report.csv").startsWith("\"Target\",\"Rule ID\",\"Rule\",\"Result\",\"Score\"\n"), report("-report.csv"));
		assertTrue(report("-report.csv").contains("\"xccdf_org.test_rule_nouser\",\"Account nosuchuser exists\",\"fail\",\"57.14285714285714\""));
		String xml = report("-report.xml");
		// The XML report must be a data stream collection that holds a component with id
		// scap_org.test_comp_custom and a link to it.
		assertTrue(xml.startsWith("<?xml") && xml.contains("<ds:data-stream-collection") && xml.contains("id=\"scap_org.test_comp_custom\"")
				&& xml.contains("xlink:href=\"#scap_org.test_comp_custom\""), xml);
		// (?s) lets the dot cross line ends; the rule xccdf_org.test_rule_os must be listed in the
		// TestResult with result notselected.
		assertTrue(xml.matches("(?s).*<Benchmark[^>]*test_benchmark_one.*<TestResult.*<rule-result idref=\"xccdf_org.test_rule_os\".*<result>notselected</result>.*</TestResult>.*"));
		assertTrue(report("-arf.xml").contains("<arf:report id=\"xccdf\">") && report("-arf.xml").contains("oval_results"));
		assertTrue(report("-oval-results.xml").contains("oval:org.test:def:4"));
	}

	@Test
	void interactiveValueFromConsolePropertiesAndOption() throws Exception {
		// "n" asks the value again
		Launcher l = run("root\nn\nnosuchuser\nY\n", "-s", "-n", "-b", COLLECTION);
		// After the answer nosuchuser and Y, the score is 42.857142857142854, which is 100 × 3/7.
		assertTrue(l.out.contains("Are these values correct? (Y/n/q)") && l.out.contains("Score: 42.857142857142854"), l.out);
		Path props = reports.resolve("values.properties");
		// The same value from a properties file given by -props, keyed by the value's id.
		Files.writeString(props, "xccdf_org.test_value_user=nosuchuser\n");
		assertTrue(run("", "-s", "-n", "-b", COLLECTION, "-props", props.toString()).out.contains("Score: 42.857142857142854"));
		// A -D property named by the value id supplies it as well, so no value is asked for and
		// the score stays 100 × 4/7.
		l = run("", "-s", "-n", "-b", COLLECTION, "-D", "xccdf_org.test_value_user=root");
		assertTrue(l.out.contains("Score: 57.14285714285714") && !l.out.contains("value is required"), l.out);
	}

	@Test
	void profilesByTitleAndFromTheTailoring() throws Exception {
		// The profile is chosen by a title given in lower case.
		assertTrue(run("\n\n", "-s", "-n", "-b", COLLECTION, "-p", "level 2").out.contains("Operating system name ...... Fail"));
		// The profile is chosen by its id this time.
		Launcher l = run("\n\n", "-s", "-n", "-b", COLLECTION, "-p", "xccdf_org.test_profile_custom");
		assertTrue(l.out.contains("Operating system name ...... Pass") && l.out.contains("Score: 80.0"), l.out);
	}

	@Test
	void platformMismatchAndOvalComponent() throws Exception {
		String[] second = { "-s", "-b", COLLECTION, "-ds", "scap_org.test_datastream_two" };
		// Data stream two run as it stands ends with 25; the next run, with
		// ignore.platform.mismatch=true, scores 100.0.
		assertEquals(25, run("", second).exit);
		Launcher l = run("", "-s", "-b", COLLECTION, "-ds", "scap_org.test_datastream_two", "-D", "ignore.platform.mismatch=true", "-n");
		assertTrue(l.exit == 0 && l.out.contains("Test Benchmark Two -- Score: 100.0"), l.out + l.err);
		// Here -od names an OVAL component id inside the data stream, not a file.
		l = run("", "-b", COLLECTION, "-ds", "scap_org.test_datastream_one", "-od", "scap_org.test_comp_oval", "-orx", "-x");
		assertEquals(0, l.exit, l.out + l.err);
		String[] written = reports.toFile().list();
		Arrays.sort(written);
		// Only the two OVAL reports may be written: despite -x, no XCCDF XML report appears.
		assertTrue(written.length == 2 && written[0].endsWith("-oval-results.html") && written[1].endsWith("-oval-results.xml"), Arrays.toString(written));
	}

	@Test
	void errorPaths() throws Exception {
		assertError(run("", "-b", COLLECTION, "-ds", "nope"), 10, "ERR-CLI-0010: The data stream 'nope'");
		assertError(run("", "-b", COLLECTION, "-ds", "scap_org.test_datastream_one", "-xc", "nope"), 11, "ERR-CLI-0011: The checklist 'nope'");
		assertError(run("", "-b", COLLECTION, "-p", "nope"), 12, "ERR-CLI-0012: The profile 'nope'");
		// Started without run, which would add its own -r; this -r names a directory that was
		// never created, ending with 4.
		assertError(new Launcher().run("", "-a", "-b", COLLECTION, "-r", reports.resolve("missing").toString()), 4, "ERR-CLI-0004");
		String content = Files.readString(Path.of(COLLECTION));
		Path abstractOnly = reports.resolve("abstract-collection.xml");
		// String.replace marks every Profile whose id starts with xccdf_org.test_profile_level as
		// abstract, so -b without -p must end with 12, as an unknown profile does.
		Files.writeString(abstractOnly, content.replace("<Profile id=\"xccdf_org.test_profile_level", "<Profile abstract=\"true\" id=\"xccdf_org.test_profile_level"));
		assertError(run("", "-b", abstractOnly.toString()), 12, "ERR-CLI-0012");
		Path invalid = reports.resolve("invalid-collection.xml");
		// replaceFirst drops only the first use-case attribute, which makes the content fail
		// schema checks with 30.
		Files.writeString(invalid, content.replaceFirst(" use-case=\"CONFIGURATION\"", ""));
		assertError(run("", "-b", invalid.toString()), 30, "'use-case' must appear on element 'ds:data-stream'");
		// A component-ref pointing at #missing cannot be resolved and gives 31.
		Files.writeString(invalid, content.replace("#scap_org.test_comp_xccdf2", "#missing"));
		assertError(run("", "-b", invalid.toString()), 31, "component-ref reference '#missing' in <component-ref> does not resolve");
	}

	private static void assertError(Launcher l, int exit, String message) {
		// The exit status is checked first, with the whole output as message, then the error
		// stream must contain the text.
		assertEquals(exit, l.exit, l.out + l.err);
		assertTrue(l.err.contains(message), l.err);
	}

	@Test
	void standaloneBenchmarkAndItsTailoring() throws Exception {
		// A benchmark file given by itself rather than inside a collection.
		Launcher l = run("", "-s", "-b", CONTENT + "/solo.xml", "-rn", "r", "-t", "-csv", "-x", "-y");
		// 66.66666666666666 is 100 × 2/3.
		assertTrue(l.out.contains("xccdf_org.solo_rule_env ...... Fail") && l.out.contains("Solo Benchmark -- Score: 66.66666666666666"), l.out + l.err);
		assertTrue(report("-report.html").contains("<td>CISCAT_TEST_UNSET is set</td>") && report("-report.csv").contains("\"Constant is one\",\"pass\""));
		assertTrue(report("-report.xml").matches("(?s)<\\?xml.*<Benchmark.*<TestResult.*<score>66.66666666666666</score>.*"));
		// With no -p, the text report names the profile All.
		assertTrue(report("-report.txt").contains("Profile: All"));
		// The profile titled Less scores 100.0.
		assertTrue(run("", "-s", "-n", "-b", CONTENT + "/solo.xml", "-p", "Less").out.contains("Score: 100.0"));
	}
}
