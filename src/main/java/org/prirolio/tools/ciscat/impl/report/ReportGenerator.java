package org.prirolio.tools.ciscat.impl.report;

import java.io.File;

import javax.xml.XMLConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.impl.scap12.Datastream;
import org.prirolio.tools.ciscat.model.BenchmarkRun;
import org.prirolio.tools.ciscat.result.ResultDocument;
import org.prirolio.tools.ciscat.impl.scap12.Scap12DatastreamCollection;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.ReportCleanup;
import org.prirolio.tools.ciscat.util.ReportFlusher;
import org.prirolio.tools.ciscat.util.XmlNamespaces;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.prirolio.tools.ciscat.xccdf12.checklist.CollectionData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes an assessment's reports into the results folder, as its report options ask: the XML
 * report (the results document through the bowdlerize stylesheet), HTML, text and CSV; for a
 * SCAP 1.2 collection also ARF and OVAL results. The XML report is queued for upload when an
 * upload URL is set; one written only for that is removed afterwards.
 */
public class ReportGenerator {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.report");
	private static final String ARF = "http://scap.nist.gov/schema/asset-reporting-format/1.1";
	private static final String CORE = "http://scap.nist.gov/schema/reporting-core/1.1";
	private static final String AI = "http://scap.nist.gov/schema/asset-identification/1.1";

	private Document document;
	private DataStream options;
	private Scap12DatastreamCollection collection;
	private String bowdlerizeStylesheet;
	private String htmlStylesheet;
	private String textStylesheet;
	private String csvStylesheet;

	public ReportGenerator(Document document, DataStream options) {
		this.document = document;
		this.options = options;
	}

	public ReportGenerator(CollectionData data, Document document, DataStream options) {
		this(document, options);
	}

	public ReportGenerator(Scap12DatastreamCollection collection) {
		this.collection = collection;
	}

	public void addBowdlerizeStylesheet(String xsl) {
		bowdlerizeStylesheet = xsl;
	}

	public void addHtmlStylesheet(String xsl) {
		htmlStylesheet = xsl;
	}

	public void addTextStylesheet(String xsl) {
		textStylesheet = xsl;
	}

	public void addCsvStylesheet(String xsl) {
		csvStylesheet = xsl;
	}

	public void generate() {
		if (collection != null) {
			generateCollectionReports();
			return;
		}
		String name = CiscatUtilities.getInstance().getHostname() + "-" + document.getDocumentElement().getAttribute("id");
		writeReports(document, name, options);
		ReportFlusher.getInstance().flush();
	}

	/**
	 * The reports of the current data stream's run. An OVAL run writes its own (OVAL results); for
	 * an XCCDF run: the collection with the test result (XML, HTML, text, CSV), ARF and the OVAL
	 * results (XML, HTML). The collection flushes the uploads.
	 */
	private void generateCollectionReports() {
		BenchmarkRun run = collection.getCurrentDatastream().getRun();
		if (run instanceof ResultDocument) {
			run.report();
			return;
		}
		DataStream ds = collection.getOptions();
		String name = CiscatUtilities.getInstance().getHostname() + "-" + run.getName();
		XmlUtilities xml = XmlUtilities.getInstance();
		OvalResultsDocument.OvalResults oval = collection.getOvalResults();
		Document results = Datastream.toDocument(collection.getCollection());
		bowdlerizeStylesheet = "xsl/bowdlerize.xsl";
		htmlStylesheet = "xsl/scap12-report-html.xsl";
		textStylesheet = "xsl/scap12-report-txt.xsl";
		csvStylesheet = "xsl/scap12-report-csv.xsl";
		writeReports(results, name, ds);
		if (ds.isArfReport()) {
			xml.bowdlerize(createArf(results, oval), ds.getReportFile(name, "-arf.xml").toURI().toString(), bowdlerizeStylesheet);
		}
		if (oval != null && ds.isOvalResultsXmlReport()) {
			xml.saveXml(oval, ds.getReportFile(name, "-oval-results.xml"));
		}
		if (oval != null && ds.isOvalResultsHtmlReport()) {
			xml.runHtmlReport(Datastream.toDocument(oval), ds.getReportFile(name, "-oval-results.html").toURI(), ds.isReportAllTests(), "xsl/oval-results-html.xsl");
		}
	}

	/**
	 * An asset report collection: the collection as the report request, this host as the asset,
	 * the test result and the OVAL results as reports about it.
	 */
	private Document createArf(Document results, OvalResultsDocument.OvalResults oval) {
		Document arf = XmlUtilities.getInstance().createDocument();
		Element root = add(arf, ARF, "arf:asset-report-collection");
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:arfvocab", "http://scap.nist.gov/specifications/arf/vocabulary/relationships/1.0#");
		Element relationships = add(root, CORE, "core:relationships");
		for (String[] relation : new String[][] { { "arfvocab:createdFor", "request" }, { "arfvocab:isAbout", "asset" } }) {
			Element relationship = add(relationships, CORE, "core:relationship");
			relationship.setAttribute("type", relation[0]);
			relationship.setAttribute("subject", "xccdf");
			add(relationship, CORE, "core:ref").setTextContent(relation[1]);
		}
		Element request = add(add(root, ARF, "arf:report-requests"), ARF, "arf:report-request");
		request.setAttribute("id", "request");
		add(request, ARF, "arf:content").appendChild(arf.importNode(collection.getDocument().getDocumentElement(), true));
		Element asset = add(add(root, ARF, "arf:assets"), ARF, "arf:asset");
		asset.setAttribute("id", "asset");
		add(add(asset, AI, "ai:computing-device"), AI, "ai:hostname").setTextContent(CiscatUtilities.getInstance().getHostname());
		Element reports = add(root, ARF, "arf:reports");
		addReport(reports, "xccdf", results.getElementsByTagNameNS(XmlNamespaces.XCCDF12, "TestResult").item(0));
		if (oval != null) {
			addReport(reports, "oval", Datastream.toDocument(oval).getDocumentElement());
		}
		return arf;
	}

	private static void addReport(Element reports, String id, Node content) {
		Element report = add(reports, ARF, "arf:report");
		report.setAttribute("id", id);
		add(report, ARF, "arf:content").appendChild(reports.getOwnerDocument().importNode(content, true));
	}

	private static Element add(Node parent, String namespace, String name) {
		Document owner = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		return (Element) parent.appendChild(owner.createElementNS(namespace, name));
	}

	/**
	 * The XML, HTML, text and CSV reports of a results document, with the stylesheets set, named
	 * after the report options' report name or the given default name.
	 */
	private void writeReports(Document results, String name, DataStream ds) {
		XmlUtilities xml = XmlUtilities.getInstance();
		boolean all = ds.isReportAllTests();
		if (ds.isXmlReport() || ds.getUploadUrl() != null) {
			File xmlReport = ds.getReportFile(name, "-report.xml");
			xml.bowdlerize(results, xmlReport.toURI().toString(), bowdlerizeStylesheet);
			log.info("ReportGenerator -- wrote " + xmlReport);
			if (ds.getUploadUrl() != null) {
				ReportFlusher.getInstance().add(xmlReport, ds.getUploadUrl(), ds.isIgnoreCertificateErrors());
				if (!ds.isXmlReport()) {
					ReportCleanup.getInstance().register(xmlReport);
				}
			}
		}
		if (ds.isHtmlReport() && htmlStylesheet != null) {
			xml.runHtmlReport(results, ds.getReportFile(name, "-report.html").toURI(), all, htmlStylesheet);
		}
		if (ds.isTextReport() && textStylesheet != null) {
			xml.runTextReport(results, ds.getReportFile(name, "-report.txt").toURI(), all, textStylesheet);
		}
		if (ds.isCsvReport() && csvStylesheet != null) {
			xml.runCsvReport(results, ds.getReportFile(name, "-report.csv").toURI(), all, csvStylesheet);
		}
	}
}
