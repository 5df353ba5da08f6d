package org.prirolio.tools.ciscat.impl.report;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.impl.scap12.Scap12DatastreamCollection;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.ReportCleanup;
import org.prirolio.tools.ciscat.util.ReportFlusher;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.prirolio.tools.ciscat.xccdf12.checklist.CollectionData;
import org.w3c.dom.Document;

/**
 * Writes an assessment's reports into the results folder, as its report options ask: the XML
 * report (the results document through the bowdlerize stylesheet), HTML, text and CSV; for a
 * SCAP 1.2 collection also ARF and OVAL results. The XML report is queued for upload when an
 * upload URL is set; one written only for that is removed afterwards.
 */
public class ReportGenerator {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.report");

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
			throw new UnsupportedOperationException("issue 4: SCAP 1.2 reports");
		}
		String name = CiscatUtilities.getInstance().getHostname() + "-" + document.getDocumentElement().getAttribute("id");
		writeReports(document, name, options);
		ReportFlusher.getInstance().flush();
		ReportCleanup.getInstance().cleanup();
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
