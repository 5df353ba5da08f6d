package org.prirolio.tools.ciscat.result;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.prirolio.tools.ciscat.api.ResultSource;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.benchmark.BenchmarkFactory;
import org.prirolio.tools.ciscat.gui.wizard.WizardStep;
import org.prirolio.tools.ciscat.impl.common.SingleContextCollection;
import org.prirolio.tools.ciscat.model.Profile;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.XmlNamespaces;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An OVAL definitions document and its run: every definition is evaluated on the target and the
 * results written as an OVAL results document. It is also the run of an OVAL component of a SCAP
 * 1.2 data stream.
 * <p>
 * Its id is the name of the file it was read from (the source URL, else the document URI); a
 * document read from neither (an OVAL component) takes the id of its first definition. OVAL has
 * no profiles: the document is its own single profile, "all definitions".
 */
public class ResultDocument extends SingleContextCollection implements ResultSource, Profile {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.oval");
	private static final String[] RESULTS = { "true", "false", "error", "unknown", "not evaluated", "not applicable" };

	/** The definitions of the document: id to title, in document order. */
	private final Map<String, String> definitions = new LinkedHashMap<>();
	private Document results;

	/** An XMLBeans DOM document (it lacks DOM level 3) is copied into a plain one. */
	public ResultDocument(Document document) {
		super(plain(document));
	}

	private static Document plain(Document document) {
		try {
			document.getDocumentURI();
			return document;
		} catch (RuntimeException e) {
			Document copy = XmlUtilities.getInstance().createDocument();
			copy.appendChild(copy.importNode(document.getDocumentElement(), true));
			return copy;
		}
	}

	public void setSourceUrl(String url) {
		sourceUri = url;
	}

	/** Registers the definitions with the engine. */
	public void loadDefinitions() {
		loadComponents();
	}

	/** An evaluation begins: the engine's earlier results are dropped. */
	public void initializeResults() {
		loadDataStreams();
		getEngine().initializeObjects();
		getEngine().beginEvaluation();
	}

	/**
	 * Evaluates each selected definition, reporting its progress and result, then the summary
	 * ("3 definitions: 2 true, 1 false"). With id filtering on and the report options' filter mode,
	 * only definitions whose id matches their filter are evaluated.
	 */
	public void generateDefinitionResults() {
		loadDataStreams();
		DataStream ds = getDatastream();
		boolean filter = getEvaluationContext() != null && getEvaluationContext().isIdFiltering() && ds != null
				&& ds.isFilterMode() && ds.getFilter() != null;
		List<String> ids = new ArrayList<>();
		for (String id : definitions.keySet()) {
			if (!filter || id.matches(ds.getFilter())) {
				ids.add(id);
			}
		}
		Listeners reporter = getReporter();
		reporter.setRuleCount(ids.size());
		Map<String, Integer> counts = new LinkedHashMap<>();
		for (int i = 0; i < ids.size(); i++) {
			String id = ids.get(i);
			reporter.setProgress(i + 1, definitions.get(id));
			Date start = new Date();
			String result = getEngine().evaluateDefinition(id, Collections.emptyMap()).toString();
			reporter.setStatus(result);
			reporter.setTimes(start, new Date());
			counts.merge(result, 1, Integer::sum);
		}
		StringBuilder summary = new StringBuilder(ids.size() + " definitions");
		String separator = ": ";
		for (String result : RESULTS) {
			if (counts.containsKey(result)) {
				summary.append(separator).append(counts.get(result)).append(' ').append(result);
				separator = ", ";
			}
		}
		reporter.checklistScored(getTitle(), summary.toString());
	}

	/** Evaluates the tests of the document that no evaluated definition reached. */
	public void generateTestResults() {
		for (String id : ids("tests")) {
			getEngine().evaluateTest(id, Collections.emptyMap());
		}
	}

	/** Collects the objects of the document that no evaluated test reached. */
	public void generateSystemCharacteristics() {
		for (String id : ids("objects")) {
			getEngine().collectObject(id, Collections.emptyMap());
		}
	}

	/** Builds the OVAL results document of the evaluation. */
	public void resolve() {
		results = getEngine().buildOvalResults();
		try {
			ovalResults = OvalResultsDocument.Factory.parse(results).getOvalResults();
		} catch (XmlException e) {
			log.warn("ResultDocument::resolve", e);
		}
	}

	public void finishResults() {
		report();
	}

	/** The evaluation is over: the engine forgets its results (this document keeps its own). */
	public void clearPersistedCache() {
		getEngine().endEvaluation();
	}

	/** The elements of a section (definitions, tests, objects) of the document. */
	private List<Element> elements(String section) {
		List<Element> elements = new ArrayList<>();
		NodeList list = document.getElementsByTagNameNS(XmlNamespaces.OVAL_DEFINITIONS, section);
		for (Node n = list.getLength() == 0 ? null : list.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				elements.add((Element) n);
			}
		}
		return elements;
	}

	private List<String> ids(String section) {
		List<String> ids = new ArrayList<>();
		for (Element e : elements(section)) {
			ids.add(e.getAttribute("id"));
		}
		return ids;
	}

	/** The file name of the source, else the first definition's id, else "oval_definitions". */
	@Override
	public String getCollectionId() {
		String uri = sourceUri != null ? sourceUri : document.getDocumentURI();
		if (uri != null && !uri.isEmpty()) {
			return uri.substring(uri.lastIndexOf('/') + 1);
		}
		loadDataStreams();
		return definitions.isEmpty() ? "oval_definitions" : definitions.keySet().iterator().next();
	}

	@Override
	public String getTitle() {
		return "OVAL Definitions -- " + getCollectionId();
	}

	/** The validator schema of the document's OVAL version. */
	@Override
	protected String getValidatorSchema() {
		String version;
		switch (BenchmarkFactory.getBenchmarkStyle(document)) {
		case 53:
			version = "5.4";
			break;
		case 58:
			version = "5.8";
			break;
		case 510:
			version = "5.10.1";
			break;
		case 511:
			version = "5.11";
			break;
		default:
			version = "5.11.2";
		}
		return "/org/prirolio/tools/ciscat/xsd/validator-oval-definitions-" + version + ".xsd";
	}

	/** Lists the definitions with their titles. */
	@Override
	protected void parse() {
		for (Element definition : elements("definitions")) {
			NodeList title = definition.getElementsByTagNameNS(XmlNamespaces.OVAL_DEFINITIONS, "title");
			String id = definition.getAttribute("id");
			definitions.put(id, title.getLength() == 0 ? id : title.item(0).getTextContent().trim());
		}
	}

	@Override
	protected void loadRunComponents() {
		getEngine().registerDefinitions(document, getReporter());
	}

	@Override
	public Profile getProfile() {
		return this;
	}

	@Override
	public Profile getProfile(String id) {
		return id.equals(getId()) || id.equalsIgnoreCase(getTitle()) ? this : null;
	}

	@Override
	public Profile getDefaultProfile() {
		return this;
	}

	@Override
	public LinkedList getProfileIds() {
		return new LinkedList(Collections.singletonList(getId()));
	}

	@Override
	public Map getProfiles() {
		return Collections.singletonMap(getId(), this);
	}

	/** The only profile is the document itself: nothing to select. */
	@Override
	public void selectProfile(Profile profile) {
	}

	/** OVAL definitions ask for no values (external variables come from a variables file). */
	@Override
	public ArrayList getInteractiveValues() {
		return new ArrayList();
	}

	@Override
	public void applyInteractiveValues() {
	}

	/** Lists the definitions; an OVAL document has no platform to check. */
	@Override
	public void prepareRun() {
		loadDataStreams();
	}

	@Override
	public void initialize() {
		getEngine().initializeObjects();
	}

	/** Evaluates every selected definition, then the other tests and objects, and builds the results. */
	@Override
	public void assess() {
		loadComponents();
		generateDefinitionResults();
		generateTestResults();
		generateSystemCharacteristics();
		resolve();
	}

	/** The wizard offers the OVAL results reports only: the command line writes no others for OVAL definitions. */
	@Override
	public void configureOptions(WizardStep wizStep) {
		wizStep.setArfReportEnabled(false);
		wizStep.setXmlReportEnabled(false);
		wizStep.setTextReportEnabled(false);
		wizStep.setCsvReportEnabled(false);
		wizStep.setHtmlReportEnabled(false);
		wizStep.setSummaryReportEnabled(true);
		wizStep.setOvalReportEnabled(true);
		wizStep.setReportOptionsEnabled(true);
	}

	/**
	 * Writes the OVAL results reports the report options ask for: XML and HTML; for a vulnerability
	 * assessment the vulnerability reports (HTML, XML, CSV), made from the step 1 document.
	 */
	@Override
	public void report() {
		DataStream ds = getDatastream();
		if (ds == null || results == null) {
			return;
		}
		if (ds.isVulnerabilityAssessment()) {
			XmlUtilities xu = XmlUtilities.getInstance();
			Document vulnerabilities = xu.vulnerabilityReportStep1(results);
			if (ds.isVulnerabilityHtmlReport()) {
				xu.runHtmlReport(vulnerabilities, ds.getReportFile("Vulnerability-Results", ".html").toURI(), false, "xsl/oval_vulnerability_report_html.xsl");
			}
			if (ds.isVulnerabilityXmlReport()) {
				try {
					xu.saveXml(XmlObject.Factory.parse(vulnerabilities), ds.getReportFile("Vulnerability-Results", ".xml"));
				} catch (XmlException e) {
					log.warn("ResultDocument::report", e);
				}
			}
			if (ds.isVulnerabilityCsvReport()) {
				xu.runCsvReport(vulnerabilities, ds.getReportFile("Vulnerability-Results", ".csv").toURI(), false, "xsl/oval_vulnerability_report_csv.xsl");
			}
		}
		String id = getCollectionId();
		String name = CiscatUtilities.getInstance().getHostname() + "-" + (id.endsWith(".xml") ? id.substring(0, id.length() - 4) : id);
		if (ds.isOvalResultsXmlReport() && ovalResults != null) {
			XmlUtilities.getInstance().saveXml(ovalResults, ds.getReportFile(name, "-oval-results.xml"));
		}
		if (ds.isOvalResultsHtmlReport()) {
			File html = ds.getReportFile(name, "-oval-results.html");
			XmlUtilities.getInstance().runHtmlReport(results, html.toURI(), ds.isReportAllTests(), "xsl/oval-results-html.xsl");
		}
	}
}
