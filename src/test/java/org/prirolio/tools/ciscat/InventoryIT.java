/*
 * Drives the program through Launcher on the shipped sample benchmarks and checks its console
 * output, exit codes and report files. Each test writes reports into its own temporary folder.
 * Definitions downloaded into the installation's third-party-content folder are deleted before and
 * after every test, so one test's feed update does not carry into another. Several runs reuse one
 * Launcher, whose out, err and exit then hold the latest run.
 */
package org.prirolio.tools.ciscat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The benchmark list and interactive find, the auto-assessment the inventory drives, and the
 * vulnerability feed update and assessment, through the real start.
 */
class InventoryIT {
	private static final Path CONTENT = Launcher.HOME.toPath().resolve("third-party-content");

	@TempDir
	Path dir;

	@BeforeEach
	@AfterEach
	void removeDownloads() throws Exception {
		if (Files.exists(CONTENT)) {
			try (Stream<Path> s = Files.walk(CONTENT)) {
				// Paths sorted in reverse put each file ahead of the folder holding it, since
				// "a/b" sorts after "a", so every folder is already empty when File.delete reaches
				// it.
				s.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	private String[] reports() {
		String[] names = dir.toFile().list();
		Arrays.sort(names);
		return names;
	}

	@Test
	void listsSamplesAndAnotherFolder() throws Exception {
		Launcher l = new Launcher().run("", "-a", "-l");
		assertEquals(0, l.exit, l.err);
		assertEquals("Here are the available benchmarks:\n#1 -- Datastream Collection -- sample\n#2 -- OVAL Definitions -- sample-oval.xml\n"
				+ "#3 -- Sample ECL Benchmark\n#4 -- Sample XCCDF 1.1 Benchmark\n#5 -- Sample XCCDF 1.2 Benchmark\n", l.out);

		// The listing of this folder recurses into sub, shows the OVAL copy by its file name and
		// the ECL copy by its title, and leaves out c.xml, which is no benchmark.
		Files.createDirectories(dir.resolve("sub"));
		Files.copy(Launcher.HOME.toPath().resolve("benchmarks/sample-oval.xml"), dir.resolve("sub/b.xml"));
		Files.copy(Launcher.HOME.toPath().resolve("benchmarks/sample-ecl.xml"), dir.resolve("a.xml"));
		Files.writeString(dir.resolve("c.xml"), "<not-a-benchmark/>");
		l.run("", "-a", "-l", "-d", dir.toString());
		assertEquals("Here are the available benchmarks:\n#1 -- OVAL Definitions -- b.xml\n#2 -- Sample ECL Benchmark\n", l.out);

		// A file given in place of a folder still exits with 0 and lists nothing.
		assertEquals(0, l.run("", "-a", "-l", "-d", dir.resolve("c.xml").toString()).exit, l.err);
		assertEquals("Here are the available benchmarks:\n", l.out);
	}

	@Test
	void findAssessesTwoBenchmarksAndEndsOnBadAnswers() throws Exception {
		// the collection: its data stream, checklist and profile; then the XCCDF 1.1 benchmark's level 2
		Launcher l = new Launcher().run("1\n1\n1\n1\ny\n4\n2\nn\n", "-a", "-f", "-t", "-n", "-r", dir.toString());
		assertEquals(0, l.exit, l.out + l.err);
		assertTrue(l.out.contains("#2 -- scap_org.sample_cref_oval\nWhich Checklist/XCCDF should be used? (return to exit) \nSelected Sample SCAP 1.2 Benchmark")
				&& l.out.contains("Selected Level 2\n\nAdd another benchmark? (Y/n/q)"), l.out);
		// Exactly two reports are expected, one per benchmark, and the first of them is read back
		// to show that the level 2 profile was used.
		String[] names = reports();
		assertEquals(2, names.length, String.join(",", names));
		assertTrue(names[0].contains("sample-xccdf11") && names[1].contains("sample_benchmark_scap12"), String.join(",", names));
		assertTrue(Files.readString(dir.resolve(names[0])).contains("Profile: level-2"));

		// the OVAL definitions' report switches are their own: the XCCDF 1.1 benchmark after them keeps its HTML report
		Path both = Files.createDirectories(dir.resolve("both"));
		// Without -t and -n, each benchmark leaves one HTML report: the OVAL file's name ends in
		// "-oval-results.html" and the XCCDF 1.1 file's in "-report.html".
		assertEquals(0, l.run("2\ny\n4\n2\nn\n", "-a", "-f", "-r", both.toString()).exit, l.out + l.err);
		String[] written = both.toFile().list();
		Arrays.sort(written);
		assertTrue(written.length == 2 && written[0].contains("sample-oval") && written[0].endsWith("-oval-results.html")
				&& written[1].contains("sample-xccdf11") && written[1].endsWith("-report.html"), String.join(",", written));

		// Bad answers end the run with set exit codes. An empty answer gives 14, and benchmark 6
		// of five gives 21. A third choice of 3 also gives 21, and q at the add-another prompt
		// gives 9. The last run must print no rule results.
		assertEquals(14, l.run("\n", "-a", "-f").exit);
		assertEquals(21, l.run("6\n", "-a", "-f").exit);
		assertEquals(21, l.run("1\n1\n3\n", "-a", "-f").exit);
		assertEquals(9, l.run("2\nq\n", "-a", "-f").exit);
		assertFalse(l.out.contains("Rule "), l.out);
	}

	@Test
	void autoAssessmentTakesTheInventorysBenchmarkAndLevel() throws Exception {
		// With no benchmark named, -aa assesses the sample XCCDF 1.1 benchmark. -rn sets the
		// report's base name, so the text report is l1-report.txt. The first run gets level 1 and
		// the second, with -l2, level 2.
		Launcher l = new Launcher().run("", "-a", "-aa", "-s", "-t", "-n", "-r", dir.toString(), "-rn", "l1");
		assertEquals(0, l.exit, l.out + l.err);
		assertTrue(l.out.contains(" will assess the following Benchmarks:\n- sample-xccdf11 (benchmarks/sample-xccdf11.xml)\nLoading"), l.out);
		assertTrue(Files.readString(dir.resolve("l1-report.txt")).contains("Profile: level-1"));

		l.run("", "-a", "-aa", "-l2", "-t", "-n", "-r", dir.toString(), "-rn", "l2");
		assertEquals(0, l.exit, l.out + l.err);
		assertTrue(Files.readString(dir.resolve("l2-report.txt")).contains("Profile: level-2"));
	}

	@Test
	void feedUpdateThenVulnerabilityReports() throws Exception {
		Path feed = new File("src/test/resources/feed").toPath();
		// The server on a free loopback port serves files under the test feed folder by request
		// path, and answers 404 with no body for anything else. The properties file gets the
		// server's URL appended, and the finally block restores the file and stops the server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			Path f = feed.resolve(x.getRequestURI().getPath().substring(1));
			boolean found = Files.isRegularFile(f);
			x.sendResponseHeaders(found ? 200 : 404, found ? Files.size(f) : -1);
			if (found) {
				Files.copy(f, x.getResponseBody());
			}
			x.close();
		});
		server.start();
		Path properties = Launcher.HOME.toPath().resolve("misc/ciscat.properties");
		String saved = Files.readString(properties);
		Files.writeString(properties, saved + "vulnerability.feed.url=http://127.0.0.1:" + server.getAddress().getPort() + "\n");
		try {
			// Before any update the run exits with 0, prints nothing and writes no report.
			Launcher l = new Launcher().run("", "-a", "-va", "-s", "-r", dir.toString());
			assertEquals(0, l.exit);
			assertEquals("", l.out);
			assertEquals(0, reports().length);

			// The -upo update downloads one file, which must match the served copy exactly.
			l.run("", "-a", "-up", "-upo", "-s");
			assertEquals(0, l.exit, l.out + l.err);
			assertTrue(l.out.contains("Downloading 1 vulnerability definition file(s)...\n(1/1) linux/linux-vulnerabilities.xml\n"), l.out);
			assertEquals(Files.readString(feed.resolve("linux/linux-vulnerabilities.xml")),
					Files.readString(CONTENT.resolve("linux/linux-vulnerabilities.xml")));

			l.run("", "-a", "-va", "-vax", "-vac", "-s", "-r", dir.toString());
			assertEquals(0, l.exit, l.out + l.err);
			assertTrue(l.out.contains("Vulnerability 1/2  Test flaw where /etc/passwd exists ...... true"), l.out);
			// The sorted listing starts with the CSV, so its name minus ".csv" is the base name
			// the HTML and XML reports must share.
			String base = reports()[0].replace(".csv", "");
			assertEquals(Arrays.asList(base + ".csv", base + ".html", base + ".xml"), Arrays.asList(reports()));
			assertTrue(Files.readString(dir.resolve(base + ".html")).contains("<td id=\"vulnerable\">1 of 2</td>"));
			assertTrue(Files.readString(dir.resolve(base + ".xml")).contains("<vulnerability id=\"oval:vuln:def:2\" result=\"false\""));
			String csv = Files.readString(dir.resolve(base + ".csv"));
			assertTrue(csv.contains("\"oval:vuln:def:1\",\"Test flaw where /etc/passwd exists\",\"CVE-0000-0001\",\"true\",\"true\""), csv);

			Path other = Files.createDirectories(dir.resolve("b"));
			// Added to the ECL benchmark's run, -va -vax writes the vulnerability XML, under the
			// same base name as before, beside the ECL text report.
			l.run("", "-a", "-b", "benchmarks/sample-ecl.xml", "-va", "-vax", "-n", "-t", "-r", other.toString(), "-rn", "ecl");
			assertEquals(0, l.exit, l.out + l.err);
			assertEquals("ecl-report.txt," + base + ".xml", Arrays.stream(other.toFile().list()).sorted().collect(Collectors.joining(",")));

			// an OVAL definitions run switches its own HTML report off, not the vulnerability HTML report
			Path oval = Files.createDirectories(dir.resolve("oval"));
			assertEquals(0, l.run("", "-a", "-od", "benchmarks/sample-oval.xml", "-va", "-r", oval.toString()).exit, l.out + l.err);
			assertTrue(Arrays.stream(oval.toFile().list()).anyMatch(n -> n.endsWith("-Vulnerability-Results.html")), String.join(",", oval.toFile().list()));

			// Without -upo the update fetches two files.
			l.run("", "-a", "-up", "-s");
			assertTrue(l.out.contains("Downloading 2 vulnerability definition file(s)...") && l.out.contains("1 of 2 vulnerability"), l.out);

			// Replacing the downloaded definitions with a non-OVAL document makes the assessment
			// report that none were found for Linux.
			Files.writeString(CONTENT.resolve("linux/linux-vulnerabilities.xml"), "<html/>");
			l.run("", "-a", "-va", "-s", "-r", dir.toString());
			assertEquals("No Vulnerability Definitions were found for Linux\nTry updating Vulnerability Definitions using Command-Line option -up\n", l.out);
		} finally {
			Files.writeString(properties, saved);
			server.stop(0);
		}
	}
}
