/*
 * Turns a folder of XML reports into a dashboard. run checks the folder and the period, reads each
 * ".xml" file through read into a TestResultInfo, skipping files that are no assessment reports,
 * then build groups the results into period elements. XmlUtilities renders that one DOM as both
 * the HTML and the CSV file. Progress goes only through the ProgressListener, which is a no-op
 * unless -as is given, and no state is kept between runs apart from the static constants.
 */
package org.prirolio.tools.ciscat.cli;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.benchmark.BenchmarkFactory;
import org.prirolio.tools.ciscat.impl.scap12.Scap12DatastreamCollection;
import org.prirolio.tools.ciscat.model.TestResultInfo;
import org.prirolio.tools.ciscat.progress.ProgressListener;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.XPathUtilities;
import org.prirolio.tools.ciscat.util.XmlNamespaces;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the dashboard of the XML reports in a folder (-ar): each report's target, benchmark,
 * profile, end time, score and rule results, grouped into periods of the width -ap gives (a number
 * and D, W or M: days, weeks starting on Monday, or months starting on the 1st; default 1M) counted
 * from the earliest report, written as "dashboard.html" and "dashboard.csv" into the folder. With
 * -as the reporter prints a status line per report.
 */
public class AggregationRunner {
	/** The period width when -ap is not given: one calendar month. */
	public static final String DEFAULT_PERIOD = "1M";
	/**
	 * The order must match the six maps collected for SCAP 1.2 reports in read. Results outside
	 * these names are dropped.
	 */
	private static final String[] CATEGORIES = { "pass", "fail", "error", "unknown", "notapplicable", "notchecked" };
	/**
	 * Used with "*:" steps, so elements match whatever their namespace.
	 */
	private static final XmlNamespaces.Context NS = new XmlNamespaces.Context();
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.cli");

	private final CommandLine line;
	private final AggregationReporter reporter;

	public AggregationRunner(CommandLine line, AggregationReporter reporter) {
		this.line = line;
		this.reporter = reporter;
	}

	public void run() {
		LinkedHashMap errorParams = new LinkedHashMap();
		File dir = new File(line.getOptionValue("ar"));
		if (!dir.isDirectory()) {
			errorParams.put("[[:DIRECTORY:]]", dir.getPath());
			CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0022", errorParams);
		}
		String period = line.getOptionValue("ap", DEFAULT_PERIOD);
		// The period is a positive count and a unit, e.g. "2W" gives width 2 in weeks and "3d"
		// gives 3 days. "0M" and "1Y" fail to match.
		Matcher m = Pattern.compile("([1-9][0-9]*)([DWM])", Pattern.CASE_INSENSITIVE).matcher(period);
		if (!m.matches()) {
			CiscatUtilities.getInstance().exitWithMessage("ERR-CLI-0002", errorParams);
		}
		// A no-op listener lets read and build report progress without checking for -as.
		ProgressListener pl = line.hasOption("as") ? reporter : message -> { };
		// Only names ending in ".xml" in any case are read, in name order. The dashboard is later
		// ordered by end time anyway.
		File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".xml"));
		Arrays.sort(files);
		List infos = new ArrayList();
		for (File file : files) {
			pl.showMessage("Reading " + file.getName());
			try {
				TestResultInfo info = read(file, pl);
				if (info != null) {
					infos.add(info);
				}
			} catch (RuntimeException e) {
				log.warn("AggregationRunner -- " + file + " could not be read", e);
				pl.showMessage("Skipped " + file.getName() + ": not a complete XML report");
			}
		}
		// The unit is upper-cased here so build can compare it with "D" and "W". A count too large
		// for an int makes parseInt throw.
		Document dashboard = build(infos, period.toUpperCase(), Integer.parseInt(m.group(1)), m.group(2).toUpperCase());
		XmlUtilities.getInstance().runAggregationHtmlReport(dashboard, new File(dir, "dashboard.html").toURI().toString());
		XmlUtilities.getInstance().runAggregationCsvReport(dashboard, new File(dir, "dashboard.csv").toURI().toString());
		pl.showMessage("Dashboard of " + infos.size() + " reports written to " + dir.getAbsolutePath());
	}

	/** The report's data, or null when the file is no XML report of an XCCDF or SCAP 1.2 assessment. */
	static TestResultInfo read(File file, ProgressListener pl) {
		Document doc = XmlUtilities.getInstance().loadFile(file);
		// A file that fails to load gets style 0. Only styles 1 to 4 are read, and only the first
		// TestResult in the document is used.
		int style = doc == null ? 0 : BenchmarkFactory.getBenchmarkStyle(doc);
		Element tr = style < 1 || style > 4 ? null : (Element) XPathUtilities.selectNode(doc, "(//*:TestResult)[1]", NS);
		if (tr == null) {
			pl.showMessage("Skipped " + file.getName() + ": no assessment results");
			return null;
		}
		TestResultInfo info = new TestResultInfo();
		info.file = file.getName();
		info.score = XPathUtilities.selectString(tr, "*:score[1]", NS);
		// For style 4 the collection is given info and the listener. Its six result maps are
		// stored under the category names in matching order.
		if (style == 4) {
			Scap12DatastreamCollection collection = new Scap12DatastreamCollection(doc);
			collection.loadTestInfo(info, pl);
			Map[] found = { collection.getPassedResults(), collection.getFailedResults(), collection.getErrorResults(),
					collection.getUnknownResults(), collection.getNotApplicableResults(), collection.getNotCheckedResults() };
			for (int i = 0; i < CATEGORIES.length; i++) {
				info.results.put(CATEGORIES[i], found[i]);
			}
			return info;
		}
		info.target = XPathUtilities.selectString(tr, "*:target[1]", NS);
		info.targetAddress = XPathUtilities.selectString(tr, "*:target-address[1]", NS);
		info.name = info.targetAddress.isEmpty() ? info.target : info.target + "-" + info.targetAddress;
		pl.showMessage("Processing assessment of target " + info.name);
		Element root = doc.getDocumentElement();
		info.benchmarkId = root.getAttribute("id");
		info.version = XPathUtilities.selectString(root, "*:version[1]", NS);
		info.title = XPathUtilities.selectString(root, "*:title[1]", NS);
		info.profileId = XPathUtilities.selectString(tr, "*:profile[1]/@idref", NS);
		// The profile title is found by the profile id among the benchmark's Profile elements.
		info.profileTitle = XPathUtilities.selectString(root, "*:Profile[@id = '" + info.profileId + "']/*:title[1]", NS);
		try {
			// The end-time attribute is required: a missing or malformed one throws
			// IllegalArgumentException, which run catches to skip the file.
			info.endTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(tr.getAttribute("end-time")).toGregorianCalendar().getTime();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
		// Each category gets an empty map first so the lookup below finds it. Insertion order
		// keeps the document's rule order.
		for (String category : CATEGORIES) {
			info.results.put(category, new LinkedHashMap());
		}
		NodeList ruleResults = XPathUtilities.selectNodes(tr, "*:rule-result", NS);
		for (int i = 0; i < ruleResults.getLength(); i++) {
			Element rr = (Element) ruleResults.item(i);
			// A "fixed" result counts as a pass. Results such as "notselected" find no map and are
			// dropped.
			String result = XPathUtilities.selectString(rr, "*:result[1]", NS).replace("fixed", "pass");
			Map rules = (Map) info.results.get(result);
			if (rules != null) {
				String id = rr.getAttribute("idref");
				// The value is the rule's title. A repeated idref in the same category keeps only
				// its last title.
				rules.put(id, XPathUtilities.selectString(root, "//*:Rule[@id = '" + id + "']/*:title[1]", NS));
			}
		}
		return info;
	}

	/**
	 * The dashboard document: one period element per period holding reports, each with its report
	 * elements (ordered by end time) and their rule results.
	 */
	static Document build(List infos, String period, int width, String unit) {
		// Any unit other than D or W means months.
		ChronoUnit step = unit.equals("D") ? ChronoUnit.DAYS : unit.equals("W") ? ChronoUnit.WEEKS : ChronoUnit.MONTHS;
		// Sorting changes the caller's list, so the reports and their periods come out in end-time
		// order.
		infos.sort(Comparator.comparing(info -> ((TestResultInfo) info).endTime));
		Document doc = XmlUtilities.getInstance().createDocument();
		Element root = (Element) doc.appendChild(doc.createElement("dashboard"));
		root.setAttribute("period", period);
		LocalDate start = null;
		Element periodElement = null;
		for (Iterator it = infos.iterator(); it.hasNext();) {
			TestResultInfo info = (TestResultInfo) it.next();
			// The day comes from the default time zone, so period boundaries follow the local
			// clock.
			LocalDate day = info.endTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			if (start == null) {
				// The first period starts on the earliest report's day, on the Monday of its week,
				// or on the 1st of its month.
				start = step == ChronoUnit.DAYS ? day : step == ChronoUnit.WEEKS ? day.with(DayOfWeek.MONDAY) : day.withDayOfMonth(1);
			}
			// A new period is opened when the report falls past the current one. start jumps in
			// whole widths, so periods without reports get no element. With 1M and reports only in
			// the first and third months, start steps twice and no element is made for the second
			// month.
			if (periodElement == null || !day.isBefore(start.plus(width, step))) {
				while (!day.isBefore(start.plus(width, step))) {
					start = start.plus(width, step);
				}
				periodElement = (Element) root.appendChild(doc.createElement("period"));
				periodElement.setAttribute("start", start.toString());
				// The end day is inclusive. For example, 2W from a Monday ends on the Sunday 13
				// days later.
				periodElement.setAttribute("end", start.plus(width, step).minusDays(1).toString());
			}
			Element report = (Element) periodElement.appendChild(doc.createElement("report"));
			// Name and value pairs; a null value is written as an empty attribute.
			String[] attributes = { "file", info.file, "target", info.target, "address", info.targetAddress, "benchmark", info.benchmarkId,
					"title", info.title, "version", info.version, "profile", info.profileId, "profile-title", info.profileTitle,
					"score", info.score, "end-time", info.endTime.toInstant().toString() };
			for (int i = 0; i < attributes.length; i += 2) {
				report.setAttribute(attributes[i], attributes[i + 1] == null ? "" : attributes[i + 1]);
			}
			// One rule element per rule, grouped by category, with the category as its result.
			for (Iterator r = info.results.entrySet().iterator(); r.hasNext();) {
				Map.Entry results = (Map.Entry) r.next();
				for (Iterator rules = ((Map) results.getValue()).entrySet().iterator(); rules.hasNext();) {
					Map.Entry rule = (Map.Entry) rules.next();
					Element ruleElement = (Element) report.appendChild(doc.createElement("rule"));
					ruleElement.setAttribute("id", (String) rule.getKey());
					ruleElement.setAttribute("title", (String) rule.getValue());
					ruleElement.setAttribute("result", (String) results.getKey());
				}
			}
		}
		return doc;
	}
}
