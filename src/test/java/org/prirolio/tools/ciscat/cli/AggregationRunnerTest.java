/*
 * Builds a temporary folder holding two XML reports copied from the test resources and one
 * unrelated XML file, runs the aggregation over it, and reads the dashboard CSV and HTML that land
 * in the same folder. The first test leaves out the period and checks each report's row and the
 * HTML. The second test checks that periods given in days or weeks are counted from the date of
 * the earliest report.
 */
package org.prirolio.tools.ciscat.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dashboard of a folder holding a SCAP 1.2 and an XCCDF 1.1 XML report of two targets on two
 * dates, and a file that is no report: what each report yields, and how periods are cut.
 */
class AggregationRunnerTest {
	/**
	 * JUnit gives each test a new folder, but the second test runs the helper twice on one folder,
	 * so it must empty the folder between the runs: Files.copy without a replace option throws
	 * when the target file already exists.
	 */
	@TempDir
	Path dir;

	private List<String> aggregate(String period) throws Exception {
		for (String name : new String[] { "hostA-scap12-report.xml", "hostB-xccdf11-report.xml" }) {
			try (InputStream in = getClass().getResourceAsStream("/reports/" + name)) {
				Files.copy(in, dir.resolve(name));
			}
		}
		Files.writeString(dir.resolve("other.xml"), "<other/>");
		Options options = new Options();
		options.addOption("ar", true, "");
		options.addOption("ap", true, "");
		// With no period only -ar is passed, so the runner picks its own default, which the first
		// test expects to be calendar months.
		String[] args = period == null ? new String[] { "-ar", dir.toString() } : new String[] { "-ar", dir.toString(), "-ap", period };
		new AggregationRunner(new BasicParser().parse(options, args), new AggregationReporter()).run();
		// The dashboard is written into the folder that was aggregated, not into a separate output
		// folder.
		return Files.readAllLines(dir.resolve("dashboard.csv"));
	}

	@Test
	void defaultMonthlyPeriodsAndWhatEachReportShows() throws Exception {
		List<String> csv = aggregate(null);
		// The first line is followed by one row for each report, and other.xml adds no row.
		assertEquals(3, csv.size(), String.join("\n", csv));
		assertEquals("\"2024-01-01\",\"2024-01-31\",\"hostA\",\"127.0.0.11\",\"xccdf_org.test_benchmark_B12\",\"Test Benchmark 1.2\",\"1.0.0\","
				+ "\"xccdf_org.test_profile_L1\",\"Level 1\",\"2024-01-15T10:05:00Z\",\"50.0\",1,1,0,0,0,0", csv.get(1));
		// The XCCDF 1.1 report has no address, so that field is empty. The CSV holds the score as
		// the raw double, for example 100.0/3 = 33.333333333333336, while the HTML rounds it to
		// 33.33.
		assertEquals("\"2024-03-01\",\"2024-03-31\",\"hostB\",\"\",\"Test_Benchmark_11\",\"Test Benchmark 1.1\",\"2.1.0\","
				+ "\"Level_2\",\"Level 2\",\"2024-03-20T08:01:00Z\",\"33.333333333333336\",1,0,1,0,0,1", csv.get(2));
		String html = Files.readString(dir.resolve("dashboard.html"));
		assertTrue(html.contains("hostA") && html.contains("hostB") && html.contains("50.00") && html.contains("33.33")
				&& html.contains("Period 2024-03-01 to 2024-03-31") && html.contains("Rule \"Two\""), html);
	}

	@Test
	void periodsAreCountedFromTheEarliestReport() throws Exception {
		// Periods of 20 days start on 2024-01-15, the date of hostA's report: Jan 15 to Feb 3, Feb
		// 4 to Feb 23, Feb 24 to Mar 14 (2024 is a leap year), then Mar 15 to Apr 3, which holds
		// hostB's report of 2024-03-20.
		assertTrue(aggregate("20d").get(2).startsWith("\"2024-03-15\",\"2024-04-03\",\"hostB\""));
		// This also deletes the dashboard files and the copied reports, so that the helper's
		// copies can succeed again.
		for (File f : dir.toFile().listFiles()) {
			f.delete();
		}
		// Thirteen weeks are 91 days, from Jan 15 to Apr 14, so both reports fall into the same
		// single period.
		List<String> weeks = aggregate("13W");
		assertTrue(weeks.get(1).startsWith("\"2024-01-15\",\"2024-04-14\",\"hostA\"") && weeks.get(2).startsWith("\"2024-01-15\",\"2024-04-14\",\"hostB\""),
				String.join("\n", weeks));
	}
}
