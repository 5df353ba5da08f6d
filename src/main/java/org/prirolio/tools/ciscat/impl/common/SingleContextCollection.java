/*
 * Lets one benchmark document serve as its own data-stream collection, result context and run, so
 * code built for multi-stream collections works on it unchanged. Each lookup by id returns this
 * object or null. Id lists hold only the collection id. The document is parsed at most once, on
 * the first call to loadDataStreams or validate. Subclasses supply the schema name, the parsing
 * and the registration of components, and loadComponents repeats that registration only after the
 * engine's registry has been cleared.
 */
package org.prirolio.tools.ciscat.impl.common;

import gov.nist.scap.schema.scap.source.x12.DataStreamCollectionDocument;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.prirolio.tools.ciscat.api.DatastreamCollection;
import org.prirolio.tools.ciscat.api.ResultContext;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.gui.wizard.WizardStep;
import org.prirolio.tools.ciscat.impl.engine.ChecklistRegistry;
import org.prirolio.tools.ciscat.model.BenchmarkRun;
import org.prirolio.tools.ciscat.schematron.SchematronValidator;
import org.prirolio.tools.ciscat.xsd.CiscatSchemaValidator;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A benchmark file with one evaluation context and one run, all three being this object: an XCCDF
 * 1.1 or 1.2 benchmark, an ECL benchmark or an OVAL definitions document.
 */
public abstract class SingleContextCollection extends BenchmarkRun implements DatastreamCollection, ResultContext {
	protected Document document;
	/** The file or resource the document was read from. */
	protected String sourceUri;
	/**
	 * Empty until validateCollectionXml runs. Each call then replaces it with the validator's
	 * list, so errors from an earlier validation are dropped.
	 */
	protected ArrayList validationErrors = new ArrayList();
	protected OvalResultsDocument.OvalResults ovalResults;
	private boolean parsed;
	/** The registry's clear count when the components were registered; -1 before. */
	private int clearsAtLoad = -1;
	private boolean idFiltering = true;

	protected SingleContextCollection() {
		// The object is its own evaluation context from construction, before any document is set.
		setEvaluationContext(this);
	}

	protected SingleContextCollection(Document document) {
		this();
		this.document = document;
	}

	/** Class-path name of the validator schema for this document. */
	protected abstract String getValidatorSchema();

	/** Builds the checklist from the document. */
	protected abstract void parse();

	/** Registers the checklist's components with the engine. */
	protected abstract void loadRunComponents();

	/** A class-path resource beside this document's resource, read as the factory reads resources. */
	protected Document readResourceBeside(String href) {
		// Keeps sourceUri up to and including its last slash and appends href. For example,
		// /bench/a.xml with href b.xml gives /bench/b.xml. sourceUri must be non-null
		// (loadTailoring sets it).
		String name = sourceUri.substring(0, sourceUri.lastIndexOf('/') + 1) + href;
		InputStream in = SingleContextCollection.class.getResourceAsStream(name);
		// A missing resource gives null rather than an exception, and the stream is decrypted
		// before it is parsed.
		return in == null ? null : XmlUtilities.getInstance().loadFromStream(name, XmlUtilities.getInstance().decryptStream(in));
	}

	@Override
	public Document getDocument() {
		return document;
	}

	@Override
	protected Node getBenchmarkNode() {
		return document;
	}

	@Override
	public boolean loadTailoring(String uri) {
		// Only records the uri as the document's source for readResourceBeside. No tailoring is
		// read, and the result is always true.
		sourceUri = uri;
		return true;
	}

	@Override
	public int validateCollectionXml(boolean stopOnErrors) {
		CiscatSchemaValidator validator = new CiscatSchemaValidator(stopOnErrors);
		int errors = validator.validate(document, getValidatorSchema());
		validationErrors = validator.getValidationErrors();
		return errors;
	}

	@Override
	public ArrayList getValidationErrors() {
		return validationErrors;
	}

	@Override
	public ArrayList runSchematron() {
		return new SchematronValidator().validate(document);
	}

	@Override
	public void loadDataStreams() {
		if (!parsed) {
			parsed = true;
			parse();
		}
	}

	@Override
	public Map getDataStreams() {
		// Keyed by the collection id alone, so a lookup finds this object only by that id.
		return Collections.singletonMap(getCollectionId(), this);
	}

	@Override
	public LinkedList getDataStreamIds() {
		return new LinkedList(Collections.singletonList(getCollectionId()));
	}

	@Override
	public ResultContext getDefaultDatastream() {
		return this;
	}

	@Override
	public ResultContext getDatastream(String id) {
		// A null id means the default, which is this same object; any other id gives null.
		return id == null || id.equals(getCollectionId()) ? this : null;
	}

	@Override
	public void setCurrentDatastream(ResultContext target) {
		setEvaluationContext(target);
	}

	@Override
	public ResultContext getCurrentDatastream() {
		return getEvaluationContext();
	}

	@Override
	public String getCollectionName() {
		return getTitle();
	}

	@Override
	public String getName() {
		return getCollectionName();
	}

	@Override
	public String getId() {
		return getCollectionId();
	}

	@Override
	public DataStream getOptions() {
		return getDatastream();
	}

	/** Only a SCAP 1.2 file has a data-stream collection. */
	@Override
	public DataStreamCollectionDocument.DataStreamCollection getCollection() {
		return null;
	}

	@Override
	public OvalResultsDocument.OvalResults getOvalResults() {
		return ovalResults;
	}

	@Override
	public void loadOvalResults() {
		// Takes whatever results the registry holds at the moment of the call.
		ovalResults = ChecklistRegistry.getInstance().getOvalResults();
	}

	@Override
	public void configureOptions(WizardStep wizStep) {
		// The ARF and OVAL results reports are turned off, while the other report formats and the
		// report options are turned on.
		wizStep.setArfReportEnabled(false);
		wizStep.setOvalReportEnabled(false);
		wizStep.setXmlReportEnabled(true);
		wizStep.setTextReportEnabled(true);
		wizStep.setCsvReportEnabled(true);
		wizStep.setHtmlReportEnabled(true);
		wizStep.setSummaryReportEnabled(true);
		wizStep.setReportOptionsEnabled(true);
	}

	@Override
	public void execute() {
		assess();
		report();
	}

	@Override
	public void validate() {
		loadDataStreams();
	}

	@Override
	public void loadComponents() {
		// Compares the engine's clear counter with the count saved at the last registration. The
		// starting value of -1 differs from any count of zero or more, so the first call
		// registers. Later calls register again only after a clear has changed the counter.
		if (clearsAtLoad != getEngine().getClears()) {
			clearsAtLoad = getEngine().getClears();
			loadRunComponents();
		}
	}

	@Override
	public BenchmarkRun getRun() {
		return this;
	}

	@Override
	public BenchmarkRun getDefaultXccdf() {
		return this;
	}

	@Override
	public BenchmarkRun getXccdf(String id) {
		// Follows getDatastream's id rules: null or the collection id gives this run, and anything
		// else gives null.
		return getDatastream(id) == null ? null : this;
	}

	@Override
	public BenchmarkRun getOvalDefinitions(String id) {
		// Holds no separate OVAL definitions, so this is null for any id and the OVAL id list is
		// empty.
		return null;
	}

	@Override
	public LinkedList getXccdfIds() {
		return getDataStreamIds();
	}

	@Override
	public LinkedList getOvalIds() {
		return new LinkedList();
	}

	/** The file holds this one run, so it is always the one selected. */
	@Override
	public void selectBenchmark(BenchmarkRun run) {
		// The argument is ignored, and this object becomes the evaluation context again, undoing
		// any context set through setCurrentDatastream.
		setEvaluationContext(this);
	}

	@Override
	public void disableIdFiltering() {
		idFiltering = false;
	}

	@Override
	public boolean isIdFiltering() {
		return idFiltering;
	}
}
