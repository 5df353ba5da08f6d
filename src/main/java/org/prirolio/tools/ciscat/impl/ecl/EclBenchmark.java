/*
 * Loads a legacy XCCDF 1.1 benchmark DOM and runs it through inherited assessment fields. parse
 * fills the profile map and selectProfile stores the chosen profile. prepareRun, initialize,
 * assess and report then each replace or read resultsDoc in turn, so they must be called in that
 * order. prepareRun builds resultsDoc from benchmarkDoc, initialize tailors it, and assess
 * rewrites it once per selected rule before handing the final document to reportDoc for report.
 */
package org.prirolio.tools.ciscat.impl.ecl;

import gov.nist.checklists.xccdf.x11.ResultEnumType;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.prirolio.tools.ciscat.assessment.LegacyBenchmark;
import org.prirolio.tools.ciscat.core.xml.ChecklistNamespaceContext;
import org.prirolio.tools.ciscat.model.Profile;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.XPathUtilities;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A legacy XCCDF 1.1 benchmark whose rules are checked by ECL expressions, and its run: the profile
 * is selected by xsl/profile.xsl, tailored by xsl/adjust.xsl, the set-values and answers become
 * XXSLT's values, and xsl/ecl-evaluate.xsl evaluates each selected rule into the TestResult.
 */
public class EclBenchmark extends LegacyBenchmark {
	/**
	 * Stylesheet applied once per selected rule with the rule-id parameter; assess reruns it with
	 * result set to error when a run yields null.
	 */
	private static final String EVALUATE = "xsl/ecl-evaluate.xsl";
	private final ChecklistNamespaceContext ns = new ChecklistNamespaceContext();
	/**
	 * Keyed by profile id in document order, so the first Profile element is the default and ids
	 * are listed in that order; a repeated id replaces the earlier profile but keeps its position.
	 */
	private final LinkedHashMap profiles = new LinkedHashMap();
	/**
	 * Null until selectProfile; prepareRun dereferences it, so selecting must come first.
	 */
	private Profile selected;

	/** A profile of the benchmark, by id and title. */
	private record EclProfile(String id, String title) implements Profile {
		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}
	}

	public EclBenchmark(Document document) {
		// Both fields hold the same DOM, and the three handlers below are one reporter object.
		this.document = document;
		this.benchmarkDoc = document;
		progress = getReporter();
		statusHandler = getReporter();
		reportHandler = getReporter();
	}

	@Override
	public String getCollectionId() {
		return XPathUtilities.selectString(document, "/xccdf:Benchmark/@id", ns);
	}

	@Override
	public String getTitle() {
		return XPathUtilities.selectString(document, "/xccdf:Benchmark/xccdf:title[1]", ns);
	}

	@Override
	protected String getValidatorSchema() {
		return "/org/prirolio/tools/ciscat/xsd/validator-xccdf11-benchmark.xsd";
	}

	@Override
	protected void parse() {
		NodeList nodes = XPathUtilities.selectNodes(document, "/xccdf:Benchmark/xccdf:Profile", ns);
		for (int i = 0; i < nodes.getLength(); i++) {
			String id = ((Element) nodes.item(i)).getAttribute("id");
			String title = XPathUtilities.selectString(nodes.item(i), "xccdf:title[1]", ns);
			// An empty title falls back to the id, so a profile with id level1 and no title is
			// listed, and matched by title, as level1.
			profiles.put(id, new EclProfile(id, title.length() > 0 ? title : id));
		}
	}

	/** The benchmark's database, when the profile sets a jdbc.url value. */
	@Override
	protected void loadRunComponents() {
		if (hasJdbcUrl() && connectDatabase() != 0) {
			log.warn("EclBenchmark::loadRunComponents -- The jdbc.url value is empty; no database connected");
		}
	}

	@Override
	public Profile getProfile() {
		return selected;
	}

	@Override
	public Profile getProfile(String id) {
		// Exact id first, then a case-insensitive title match in document order, so LEVEL 1 finds
		// the profile titled Level 1; null when neither matches.
		if (profiles.containsKey(id)) {
			return (Profile) profiles.get(id);
		}
		for (Object profile : profiles.values()) {
			if (((Profile) profile).getTitle().equalsIgnoreCase(id)) {
				return (Profile) profile;
			}
		}
		return null;
	}

	@Override
	public Profile getDefaultProfile() {
		return profiles.isEmpty() ? null : (Profile) profiles.values().iterator().next();
	}

	@Override
	public LinkedList getProfileIds() {
		return new LinkedList(profiles.keySet());
	}

	@Override
	public Map getProfiles() {
		return profiles;
	}

	@Override
	public void selectProfile(Profile profile) {
		selected = profile;
	}

	@Override
	public ArrayList getInteractiveValues() {
		return interactiveValues;
	}

	/** Selects the profile into the results document, finds its interactive values and checks the platform. */
	@Override
	public void prepareRun() {
		resultsDoc = XmlUtilities.getInstance().performProfileTransform(benchmarkDoc, selected.getId());
		testResultId = XPathUtilities.selectString(resultsDoc, "//xccdf:TestResult/@id", ns);
		loadInteractiveValues();
		NodeList platforms = XPathUtilities.selectNodes(benchmarkDoc, "/xccdf:Benchmark/xccdf:platform/@idref", ns);
		String[] cpes = new String[platforms.getLength()];
		// The benchmark's platform idrefs go to the CPE check; a benchmark with no platform
		// element passes an empty array.
		for (int i = 0; i < cpes.length; i++) {
			cpes[i] = platforms.item(i).getNodeValue();
		}
		platformValid = validateChecklistCpe(cpes);
		if (!platformValid) {
			reportHandler.handle();
		}
	}

	@Override
	public void initialize() {
		// Works on the resultsDoc that prepareRun produced, so it must come after it.
		resultsDoc = XmlUtilities.getInstance().tailorBenchmark(resultsDoc);
	}

	/** Evaluates the selected rules one by one; a rule whose expression fails is an error. */
	@Override
	public void assess() {
		setXsltValues();
		setSelectedRuleCount();
		// The rule list is taken from resultsDoc before the loop; each pass replaces resultsDoc,
		// but ids and titles keep coming from these nodes.
		NodeList rules = XPathUtilities.selectNodes(resultsDoc, "//xccdf:Rule[@selected = 'true']", ns);
		for (int i = 0; i < rules.getLength(); i++) {
			String id = ((Element) rules.item(i)).getAttribute("id");
			// Progress is 1-based: the third selected rule reports 3.
			progress.setProgress(i + 1, XPathUtilities.selectString(rules.item(i), "xccdf:title[1]", ns));
			Date start = new Date();
			Document evaluated = xsltHelper.transform(resultsDoc, EVALUATE, "rule-id", id);
			if (evaluated == null) {
				evaluated = xsltHelper.transform(resultsDoc, EVALUATE, "rule-id", id, "result", "error");
			}
			resultsDoc = evaluated;
			// The [last()] predicate takes the final rule-result for this rule id when the
			// document holds more than one.
			String result = XPathUtilities.selectString(resultsDoc, "(//xccdf:rule-result[@idref = '" + id + "'])[last()]/xccdf:result", ns);
			progress.setStatus(CiscatUtilities.describeEnumeration(ResultEnumType.Enum.forString(result)));
			progress.setTimes(start, new Date());
		}
		// The document left after the last rule, with its score, becomes reportDoc for the report
		// step.
		reportDoc = resultsDoc;
		getReporter().checklistScored(getTitle(), XPathUtilities.selectString(resultsDoc, "//xccdf:TestResult/xccdf:score", ns));
	}

	@Override
	public void report() {
		dataStream = getDatastream();
		generateReports();
	}
}
