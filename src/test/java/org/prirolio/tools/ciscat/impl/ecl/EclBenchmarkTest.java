/*
 * Builds an ECL benchmark from an inline XCCDF 1.1 document in which profile p2 extends p1. It
 * runs the calls from loading to assessing in the order shown and reads the console reporter's
 * output. The checks cover which rules ran, what each rule resulted in, and the score.
 */
package org.prirolio.tools.ciscat.impl.ecl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.prirolio.tools.ciscat.cli.ConsoleReporter;

/**
 * The selection and values of an extending profile (set-value over refine-value, groups taking
 * their rules with them) and the rules that cannot be evaluated.
 */
class EclBenchmarkTest {
	/**
	 * p1 deselects group g and sets v, and p2 selects rule off and refines v and w with selector
	 * s. Rule off passes only if v stays "set", meaning set-value wins over refine-value, and w
	 * becomes "refined". Rule broken fails while casting 'x' to an integer, and rule none has no
	 * check.
	 */
	static final String BENCHMARK = "<Benchmark xmlns='http://checklists.nist.gov/xccdf/1.1' xmlns:ecl='http://prirolio.org/ciscat/ecl' id='b'>"
			+ "<title>B</title><version>1</version>"
			+ "<Profile id='p1'><title>One</title><select idref='g' selected='false'/><set-value idref='v'>set</set-value></Profile>"
			+ "<Profile id='p2' extends='p1'><title>Two</title><select idref='off' selected='true'/>"
			+ "<refine-value idref='v' selector='s'/><refine-value idref='w' selector='s'/></Profile>"
			+ "<Value id='v'><value>default</value><value selector='s'>refined</value></Value>"
			+ "<Value id='w'><value>default</value><value selector='s'>refined</value></Value>"
			+ "<Group id='g'><Rule id='in-group'><title>in group</title><ecl:check>true()</ecl:check></Rule></Group>"
			+ "<Rule id='off' selected='false'><title>values</title><ecl:check>local-name(.) = 'Rule' and xxslt:value('v') = 'set' and xxslt:value('w') = 'refined'</ecl:check></Rule>"
			+ "<Rule id='broken'><title>broken</title><ecl:check>xs:integer('x') = 1</ecl:check></Rule>"
			+ "<Rule id='none'><title>none</title></Rule></Benchmark>";

	@Test
	void extendedProfileSelectsAndSetsValuesAndFailingRulesAreErrors() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		EclBenchmark benchmark = new EclBenchmark(factory.newDocumentBuilder().parse(new ByteArrayInputStream(BENCHMARK.getBytes(StandardCharsets.UTF_8))));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		benchmark.addListener(new ConsoleReporter(new PrintStream(out, true)));
		benchmark.loadDataStreams();
		// The lookup of "two" has to reach p2, whose title is Two, because only p2 selects rule
		// off.
		benchmark.selectProfile(benchmark.getProfile("two"));
		benchmark.prepareRun();
		benchmark.loadComponents();
		benchmark.initialize();
		benchmark.prepareEvaluation();
		benchmark.assess();
		String lines = out.toString(StandardCharsets.UTF_8);
		// The in-group rule is missing because the deselection of g is inherited from p1, which
		// leaves three rules. One pass out of three gives a score of 33.33, so an Error or a Not
		// Checked result counts against the score.
		assertTrue(lines.contains("Rule 1/3  values ...... Pass") && lines.contains("Rule 2/3  broken ...... Error")
				&& lines.contains("Rule 3/3  none ...... Not Checked") && lines.contains("B -- Score: 33.33") && !lines.contains("in group"), lines);
	}
}
