package org.prirolio.tools.ciscat.impl.report;

import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.impl.scap12.Scap12DatastreamCollection;
import org.prirolio.tools.ciscat.xccdf12.checklist.CollectionData;
import org.w3c.dom.Document;

/**
 * Writes an assessment's reports (XML, HTML, text, CSV; for SCAP 1.2 also ARF and OVAL results)
 * with the stylesheets it is given.
 */
public class ReportGenerator {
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
		throw new UnsupportedOperationException("issue 4");
	}

}
