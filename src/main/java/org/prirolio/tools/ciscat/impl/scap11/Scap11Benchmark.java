package org.prirolio.tools.ciscat.impl.scap11;

import gov.nist.checklists.xccdf.x11.ScoreType;
import gov.nist.checklists.xccdf.x11.TestResultType;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

import org.prirolio.tools.ciscat.impl.common.SingleContextCollection;
import org.prirolio.tools.ciscat.model.Profile;
import org.prirolio.tools.ciscat.scap.checklist.ChecklistSession;
import org.prirolio.tools.ciscat.scap.checklist.Scap11ChecklistImpl;
import org.prirolio.tools.ciscat.scap.checklist.XccdfNamespaceContext;
import org.prirolio.tools.ciscat.util.XPathUtilities;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.prirolio.tools.ciscat.util.loader.ComponentLoader;
import org.w3c.dom.Document;

/**
 * An XCCDF 1.1 benchmark (SCAP 1.0/1.1) with its components beside it, and its run, which drives
 * the benchmark's checklist: the components are loaded and the platform checked when the run is
 * prepared, the profile is applied on initialize, answers after it, and the rules are evaluated,
 * scored and reported.
 */
public class Scap11Benchmark extends SingleContextCollection {
	private final ChecklistSession session = new ChecklistSession();
	protected Scap11ChecklistImpl checklist;

	public Scap11Benchmark(Document document) {
		super(document);
	}

	public ChecklistSession getSession() {
		return session;
	}

	/** The file name of the benchmark. */
	public String getSourceName() {
		return sourceUri == null ? "" : sourceUri.substring(sourceUri.lastIndexOf('/') + 1);
	}

	/** A component in the benchmark's folder, by its href; null when it is missing or not XML. */
	public Document readComponent(String href) {
		File file = new File(new File(URI.create(sourceUri)).getParentFile(), href);
		return file.isFile() ? XmlUtilities.getInstance().loadFile(file) : null;
	}

	@Override
	public String getCollectionId() {
		return document.getDocumentElement().getAttribute("id");
	}

	@Override
	public String getTitle() {
		return XPathUtilities.selectString(document, "/xccdf:Benchmark/xccdf:title[1]", new XccdfNamespaceContext());
	}

	@Override
	protected String getValidatorSchema() {
		return "/org/prirolio/tools/ciscat/xsd/validator-xccdf11-benchmark.xsd";
	}

	@Override
	protected void parse() {
		checklist = new Scap11ChecklistImpl(document, session);
		ComponentLoader.getInstance().register(checklist, this);
		checklist.setProgressMonitor(getReporter());
		checklist.setResultHandler(getReporter());
		checklist.setEventListener(getReporter());
		checklist.setFailureHandler(getReporter());
	}

	@Override
	protected void loadRunComponents() {
		checklist.loadComponents();
	}

	@Override
	public Profile getProfile() {
		return checklist.getSelectedProfile();
	}

	@Override
	public Profile getProfile(String id) {
		return checklist.getProfile(id);
	}

	@Override
	public Profile getDefaultProfile() {
		return checklist.getDefaultProfile();
	}

	@Override
	public LinkedList getProfileIds() {
		return checklist.getProfileIds();
	}

	@Override
	public Map getProfiles() {
		return checklist.getProfiles();
	}

	@Override
	public void selectProfile(Profile profile) {
		checklist.setProfile(profile);
	}

	@Override
	public ArrayList getInteractiveValues() {
		return checklist.getInteractiveValues();
	}

	@Override
	public void applyInteractiveValues() {
		checklist.processInteractiveValues();
	}

	@Override
	public void prepareRun() {
		loadComponents();
		checklist.postSelect();
		platformValid = checklist.validateChecklistCpe();
	}

	@Override
	public void start() {
		checklist.markStartTime();
		super.start();
	}

	@Override
	public void initialize() {
		checklist.tailor();
	}

	@Override
	public void assess() {
		checklist.setReportSink(getDatastream());
		checklist.evaluate();
		TestResultType[] results = checklist.getBenchmark().getTestResultArray();
		ScoreType[] scores = results.length == 0 ? new ScoreType[0] : results[results.length - 1].getScoreArray();
		getReporter().checklistScored(checklist.getTitle(), scores.length == 0 ? "0" : scores[0].getStringValue());
	}

	@Override
	public void report() {
		checklist.generateReports();
	}

	/** The checklist's total time stands for the run's. */
	@Override
	public void finish() {
		checklist.recordTimings();
	}
}
