/*
 * Drives the launcher end to end, with console input as the first argument and command-line flags
 * after it. The first test assesses the ECL benchmark and the collection (once with a tailored
 * profile), writing XML reports into one folder. It then regenerates reports from a single saved
 * file and then from the whole folder, and finally builds a dashboard of that folder, so each step
 * depends on the files the earlier steps wrote. The second test starts local HTTP and HTTPS
 * servers that record each upload. It checks what -u sends, that a self-signed certificate is
 * accepted only with -ui, and that an ftp URL is refused.
 */
package org.prirolio.tools.ciscat.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prirolio.tools.ciscat.Launcher;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Through the real start: reports written again from saved XML reports (-rg), the dashboard of a
 * folder of XML reports (-ar), and the upload of an assessment's XML report (-u, -ui).
 */
class ReportsIT {
	/**
	 * The collection is read from the built test classes, not from the source resources.
	 */
	static final String ECL = new File("src/test/resources/ecl/ecl-benchmark.xml").getAbsolutePath();
	static final String COLLECTION = new File("target/test-classes/scap12/test-collection.xml").getAbsolutePath();

	@Test
	void reportsFromSavedXmlAndDashboard(@TempDir Path dir) throws Exception {
		// "-D kernel=Linux" answers the kernel question, so no console input is given. "-rn" sets
		// the prefix of the report files, which are named prefix-report.extension.
		Launcher l = new Launcher().run("", "-a", "-b", ECL, "-p", "all", "-n", "-x", "-r", dir.toString(), "-rn", "ecl", "-D", "kernel=Linux");
		// The same Launcher is reused for every run, and its exit, out and err hold the results of
		// the latest run.
		assertEquals(0, l.exit, l.out + l.err);
		l.run("\n\n", "-a", "-b", COLLECTION, "-n", "-x", "-r", dir.toString(), "-rn", "coll");
		assertEquals(0, l.exit, l.out + l.err);
		// Only the XML report was asked for, so the HTML file checked after -rg must come from the
		// regeneration.
		assertFalse(dir.resolve("ecl-report.html").toFile().exists());
		// a profile of the tailoring, which the collection's benchmark does not hold
		l.run("\n\n", "-a", "-b", COLLECTION, "-p", "xccdf_org.test_profile_custom", "-n", "-x", "-r", dir.toString(), "-rn", "tailored");
		assertEquals(0, l.exit, l.out + l.err);

		l.run("", "-a", "-rg", dir.resolve("ecl-report.xml").toString(), "-t");
		assertEquals(0, l.exit, l.out + l.err);
		assertTrue(l.out.contains("Ad-hoc report generation complete.\nGenerated reports can be found at: " + dir), l.out);
		// With kernel=Linux, two of the three ECL rules pass, which gives a score of 66.67.
		assertTrue(Files.readString(dir.resolve("ecl-report.txt")).contains("Score: 66.67"));
		assertTrue(Files.readString(dir.resolve("ecl-report.html")).contains("<td id=\"score\">66.67</td>"));
		// Only the named file was regenerated, so the collection's report still has no HTML.
		assertFalse(dir.resolve("coll-report.html").toFile().exists());

		for (String name : new String[] { "hostA-scap12-report.xml", "hostB-xccdf11-report.xml" }) {
			Files.copy(Path.of("src/test/resources/reports", name), dir.resolve(name));
		}
		// Regenerating from the folder writes a CSV for every XML report in it, including the two
		// copied reports. The missing coll HTML checked below shows that -n kept HTML from being
		// written.
		l.run("", "-a", "-rg", dir.toString(), "-n", "-csv");
		assertEquals(0, l.exit, l.out + l.err);
		assertTrue(Files.readString(dir.resolve("coll-report.csv")).contains("\"xccdf_org.test_rule_nouser\",\"Account nosuchuser exists\",\"fail\""));
		assertTrue(Files.readString(dir.resolve("hostB-xccdf11-report.csv")).contains("\"Test Benchmark 1.1\",\"Level_2\",\"rule-c\",\"Rule C\",\"error\""));
		assertTrue(dir.resolve("ecl-report.csv").toFile().exists() && !dir.resolve("coll-report.html").toFile().exists());
		// A -rg path that does not exist ends the run with exit code 22.
		assertEquals(22, l.run("", "-a", "-rg", dir.resolve("missing.xml").toString()).exit);

		l.run("", "-a", "-ar", dir.toString(), "-ap", "13W", "-as");
		assertEquals(0, l.exit, l.out + l.err);
		// The folder now holds five XML reports: ecl, coll, tailored and the two copied reports.
		assertTrue(l.out.contains("Processing assessment of target hostA-127.0.0.11") && l.out.contains("Dashboard of 5 reports written to " + dir), l.out);
		String csv = Files.readString(dir.resolve("dashboard.csv"));
		// The report of the tailored profile shows an empty profile title.
		assertTrue(csv.contains("\"2024-01-15\",\"2024-04-14\",\"hostB\"") && csv.contains(",\"ecl-sample\",\"ECL Sample Benchmark\",\"1.0\",\"all\",\"All rules\",")
				&& csv.contains(",\"xccdf_org.test_profile_level1\",\"Level 1\",") && csv.contains(",\"xccdf_org.test_profile_custom\",\"\","), csv);
		String html = Files.readString(dir.resolve("dashboard.html"));
		assertTrue(html.contains("<td>hostA</td>") && html.contains("<td>66.67</td>") && html.contains("Level 2 (Level_2)"), html);
		// A period given in years makes the run exit with code 2.
		assertEquals(2, l.run("", "-a", "-ar", dir.toString(), "-ap", "1Y").exit);
	}

	@Test
	void xmlReportIsUploaded(@TempDir Path dir) throws Exception {
		// The server handlers run on the servers' own threads while the test thread reads the
		// list.
		List<String> received = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port, which is read back from getAddress when the URL
		// is built.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// a self-signed certificate for the HTTPS server, which only -ui lets the upload accept
		File keys = dir.resolve("keys.p12").toFile();
		// The keytool of the running JDK makes the key pair, and waitFor lets it finish before the
		// keystore file is loaded.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "t", "-dname", "CN=test",
				"-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret").start().waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Passing null for the trust managers and the random source lets the TLS context use its
		// defaults.
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/upload", exchange -> {
				// The body is taken as a single form field. Splitting only at the first '=' keeps
				// any '=' inside the encoded value.
				String[] form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("=", 2);
				received.add(form[0] + "|" + exchange.getRequestMethod() + "|" + URLDecoder.decode(form[1], StandardCharsets.UTF_8));
				// A length of -1 sends the 200 status with no response body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
			server.start();
		}
		try {
			// No -x is given here, yet the XML report is uploaded. The check below confirms that
			// no XML file is left in the folder.
			Launcher l = new Launcher().run("", "-a", "-b", ECL, "-p", "all", "-n", "-r", dir.toString(), "-D", "kernel=Linux", "-u",
					"http://127.0.0.1:" + http.getAddress().getPort() + "/upload");
			assertEquals(0, l.exit, l.out + l.err);
			assertEquals(1, received.size());
			assertTrue(received.get(0).startsWith("ciscat-report|POST|<?xml") && received.get(0).contains("<score>66.67</score>"), received.get(0));
			assertFalse(Files.list(dir).anyMatch(p -> p.toString().endsWith("-report.xml")), "the XML report was not asked for");

			String httpsUrl = "https://127.0.0.1:" + https.getAddress().getPort() + "/upload";
			l.run("", "-a", "-b", ECL, "-p", "all", "-n", "-r", dir.toString(), "-D", "kernel=Linux", "-u", httpsUrl);
			// The exit code of this run is not checked; only the server's record shows that
			// nothing was received.
			assertEquals(1, received.size(), "an untrusted certificate is refused without -ui");
			l.run("", "-a", "-b", ECL, "-p", "all", "-n", "-r", dir.toString(), "-D", "kernel=Linux", "-u", httpsUrl, "-ui");
			assertEquals(2, received.size());
			assertTrue(received.get(1).contains("<score>66.67</score>"));

			// An ftp URL is refused with exit code 5 and message ERR-CLI-0005.
			l.run("", "-a", "-b", ECL, "-u", "ftp://127.0.0.1/upload");
			assertEquals(5, l.exit);
			assertTrue(l.err.contains("ERR-CLI-0005"), l.err);
		} finally {
			// Stopping the servers in finally frees their ports even when an assertion fails.
			http.stop(0);
			https.stop(0);
		}
	}
}
