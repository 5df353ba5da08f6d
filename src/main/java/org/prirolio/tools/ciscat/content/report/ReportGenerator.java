package org.prirolio.tools.ciscat.content.report;

import java.io.File;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.benchmark.BenchmarkFactory;
import org.prirolio.tools.ciscat.util.XPathUtilities;
import org.prirolio.tools.ciscat.util.XmlNamespaces;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.w3c.dom.Document;

/**
 * Writes again the reports of XML reports saved by earlier assessments (-rg): for one XML report,
 * or each XML report in a folder, the HTML, text and CSV reports its content style calls for, as
 * the report options ask, beside it ("NAME.xml" gives "NAME.html", "NAME.txt", "NAME.csv"). XML
 * files holding no XCCDF TestResult are skipped.
 */
public final class ReportGenerator {
	private static final ReportGenerator instance = new ReportGenerator();
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.report");

	public static ReportGenerator getInstance() {
		return instance;
	}

	public void generate(DataStream options, File xmlReport) {
		File[] files = xmlReport.isDirectory() ? xmlReport.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"))
				: new File[] { xmlReport };
		for (File file : files) {
			Document doc = XmlUtilities.getInstance().loadFile(file);
			if (doc == null || XPathUtilities.selectNode(doc, "//*:TestResult", new XmlNamespaces.Context()) == null) {
				log.warn("ReportGenerator -- " + file + " is not an XML report; skipped");
				continue;
			}
			Map stylesheets = BenchmarkFactory.getInstance().getReportStylesheets(doc);
			String base = file.getPath().replaceFirst("(?i)\\.xml$", "");
			boolean all = options.isReportAllTests();
			XmlUtilities xml = XmlUtilities.getInstance();
			if (options.isHtmlReport() && stylesheets.containsKey("HTML")) {
				xml.runHtmlReport(doc, new File(base + ".html").toURI(), all, (String) stylesheets.get("HTML"));
			}
			if (options.isTextReport() && stylesheets.containsKey("TEXT")) {
				xml.runTextReport(doc, new File(base + ".txt").toURI(), all, (String) stylesheets.get("TEXT"));
			}
			if (options.isCsvReport() && stylesheets.containsKey("CSV")) {
				xml.runCsvReport(doc, new File(base + ".csv").toURI(), all, (String) stylesheets.get("CSV"));
			}
			log.info("ReportGenerator -- reports of " + file + " written");
		}
	}
}
