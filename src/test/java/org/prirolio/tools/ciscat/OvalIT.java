/*
 * Runs the packaged program on a fixed OVAL definitions file and checks the exit status, the
 * console summary and both result reports. The expected map of definition id to result is compared
 * with the one parsed from the XML report and, entry by entry, with the cells of the HTML report,
 * so all three outputs must agree. The reports go into a JUnit temporary directory given by -r,
 * under the prefix given by -rn.
 */
package org.prirolio.tools.ciscat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * OVAL definitions through the real start: -od with -ov, the same file as -b, and the error paths.
 */
class OvalIT {
	/**
	 * Absolute, because Launcher starts the jar with target as its working directory.
	 */
	private static final String DEFS = new File("src/test/resources/oval/definitions.xml").getAbsolutePath();
	private static final String VARS = new File("src/test/resources/oval/variables.xml").getAbsolutePath();

	@TempDir
	Path dir;

	/** Results of definitions 1..14 on a Linux target with the variables file: odd true, even false, 14 not evaluated. */
	private static Map<String, String> expected(String eleven) {
		Map<String, String> m = new LinkedHashMap<>();
		// Gives true to odd ids and false to even ones, e.g. 11 % 2 == 1 gives true and 12 gives
		// false.
		for (int i = 1; i <= 13; i++) {
			m.put("oval:t:def:" + i, i % 2 == 1 ? "true" : "false");
		}
		// Overwrites the entry the loop made for 11, keeping its place in the order: true with the
		// variables file, error without one.
		m.put("oval:t:def:11", eleven);
		// Added after the loop, which stops at 13.
		m.put("oval:t:def:14", "not evaluated");
		return m;
	}

	private Map<String, String> xmlResults(String name) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		// Parses dir/<name>-oval-results.xml and takes every definition element, at any depth, in
		// the OVAL results 5 namespace.
		NodeList defs = f.newDocumentBuilder().parse(dir.resolve(name + "-oval-results.xml").toFile())
				.getElementsByTagNameNS("http://oval.mitre.org/XMLSchema/oval-results-5", "definition");
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < defs.getLength(); i++) {
			Element d = (Element) defs.item(i);
			// Keyed by definition_id, so the map equals expected only if the report holds exactly
			// ids 1..14 with those results.
			m.put(d.getAttribute("definition_id"), d.getAttribute("result"));
		}
		return m;
	}

	private void assertHtml(String name, Map<String, String> expected) throws Exception {
		String html = Files.readString(dir.resolve(name + "-oval-results.html"));
		for (Map.Entry<String, String> e : expected.entrySet()) {
			// Needs the id's cell followed, after any whitespace, by a result cell holding exactly
			// that value. The </td> after the id keeps oval:t:def:1 from matching inside
			// oval:t:def:11.
			assertTrue(Pattern.compile(Pattern.quote(e.getKey() + "</td>") + "\\s*<td class=\"result\">" + e.getValue() + "<").matcher(html).find(), e.toString());
		}
	}

	@Test
	void definitionsWithVariablesFile() throws Exception {
		Launcher l = new Launcher().run("", "-a", "-od", DEFS, "-ov", VARS, "-s", "-orx", "-r", dir.toString(), "-rn", "od");
		assertEquals(0, l.exit, l.out + l.err);
		assertTrue(l.out.contains("Definition 11/14  external variable is expected ...... true"), l.out);
		// The counts follow from expected: the odd ids 1..13 give 7 true, the even ids 2..12 give
		// 6 false, and 14 is not evaluated.
		assertTrue(l.out.contains("14 definitions: 7 true, 6 false, 1 not evaluated"), l.out);
		assertEquals(expected("true"), xmlResults("od"));
		assertHtml("od", expected("true"));
	}

	@Test
	void definitionsAsBenchmarkGiveOvalReportsOnly() throws Exception {
		// The same definitions file given as -b, with no -ov.
		Launcher l = new Launcher().run("", "-a", "-b", DEFS, "-orx", "-r", dir.toString(), "-rn", "b");
		assertEquals(0, l.exit, l.out + l.err);
		// without a variables file the external variable has no value
		assertEquals(expected("error"), xmlResults("b"));
		assertHtml("b", expected("error"));
		// Only the OVAL reports appear; no XCCDF HTML report is written.
		assertFalse(Files.exists(dir.resolve("b-report.html")));
	}

	@Test
	void errorPaths() throws Exception {
		// One launcher for all runs shares one preferences directory; each run replaces exit, out
		// and err.
		Launcher l = new Launcher();
		assertEquals(15, l.run("", "-a", "-ov", VARS).exit);
		assertEquals(16, l.run("", "-a", "-od", DEFS, "-p", "x").exit);
		// A relative name, resolved against the jar's working directory target.
		assertEquals(18, l.run("", "-a", "-od", "missing.xml").exit);
		assertEquals(19, l.run("", "-a", "-od", DEFS, "-ov", "missing.xml").exit);
		assertTrue(l.err.contains("ERR-CLI-0019"), l.err);
		Path bad = dir.resolve("bad.xml");
		// Well-formed XML whose root element is in a foreign namespace; loading it must end with
		// 30 and ERR-XML-0001.
		Files.writeString(bad, "<oval_definitions xmlns=\"urn:not-oval\"><generator/></oval_definitions>");
		assertEquals(30, l.run("", "-a", "-od", bad.toString()).exit);
		assertTrue(l.err.contains("ERR-XML-0001"), l.err);
	}
}
