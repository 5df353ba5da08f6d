/*
 * Adapts a Scap12Checklist to a BenchmarkRun, mostly by forwarding to the checklist. A run goes
 * through prepareRun (connection info, then the component loading of the evaluation context, the
 * interactive values and the platform check), start, initialize (tailoring), assess (evaluation,
 * results and score), report and finish. prepareRun and report both use the evaluation context,
 * which must already be set, as Datastream.validate() does; report also needs that context to be a
 * Datastream.
 */
package org.prirolio.tools.ciscat.impl.scap12;

import gov.nist.checklists.xccdf.x12.BenchmarkDocument;
import gov.nist.checklists.xccdf.x12.TestResultType;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.gui.ReportSettings;
import org.prirolio.tools.ciscat.impl.report.ReportGenerator;
import org.prirolio.tools.ciscat.model.BenchmarkRun;
import org.prirolio.tools.ciscat.model.Profile;
import org.w3c.dom.Node;

/**
 * The run of an XCCDF 1.2 checklist of a SCAP 1.2 data stream.
 */
public final class XccdfRun extends BenchmarkRun {
	private final Scap12Checklist checklist;

	/** The checklist reports to the run's listeners. */
	public XccdfRun(Scap12Checklist checklist) {
		this.checklist = checklist;
		checklist.setReporter(getReporter());
		checklist.setFailureHandler(getReporter());
		checklist.onEvent(getReporter());
	}

	public Scap12Checklist getChecklist() {
		return checklist;
	}

	@Override
	protected Node getBenchmarkNode() {
		return checklist.getBenchmark().getDomNode();
	}

	@Override
	public String getName() {
		return checklist.getBenchmarkId();
	}

	@Override
	public String getTitle() {
		return checklist.getTitle();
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
		// The ids come in the checklist's own profile order.
		return checklist.getProfileOrder();
	}

	@Override
	public Map getProfiles() {
		return checklist.getProfiles();
	}

	@Override
	public void selectProfile(Profile profile) {
		checklist.selectProfileFor(profile);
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
	public void setDataStream(DataStream ds) {
		super.setDataStream(ds);
		// The checklist gets the same data stream, so that it writes there.
		checklist.setDatastream(ds);
	}

	@Override
	public void setReportSettings(ReportSettings settings) {
		super.setReportSettings(settings);
		// Changing the settings hands the checklist the run's current data stream again.
		checklist.setDatastream(getDatastream());
	}

	@Override
	public void prepareRun() {
		// The connection info has to be in place before any component is loaded.
		checklist.setConnectionInfo(getConnectionInfo());
		// This goes through the Datastream, which loads only once and registers the OVAL
		// definitions and CPE dictionaries before the checklist's own components.
		getEvaluationContext().loadComponents();
		checklist.checkInteractiveValues();
		// The result of the checklist's platform check is kept in the run's platformValid flag.
		platformValid = checklist.validateChecklistCpe();
	}

	@Override
	public void start() {
		// The base start runs before the checklist records its start.
		super.start();
		checklist.markStart();
	}

	@Override
	public void initialize() {
		checklist.tailor();
	}

	/** Evaluates the selected rules and tells the listeners the score. */
	@Override
	public void assess() {
		checklist.evaluate();
		// Results are reported before the score is announced.
		checklist.reportResults();
		getReporter().checklistScored(getTitle(), getScore(checklist.getBenchmark()));
	}

	/** The score of the benchmark's last test result; "0.0" when it has none. */
	public static String getScore(BenchmarkDocument.Benchmark benchmark) {
		TestResultType[] results = benchmark.getTestResultArray();
		// Only the last test result counts; earlier ones are ignored.
		TestResultType last = results.length > 0 ? results[results.length - 1] : null;
		// The first score of that result counts: a score of "87.5" gives "87.5", and no result or
		// no score gives "0.0".
		return last != null && last.sizeOfScoreArray() > 0 ? last.getScoreArray(0).getStringValue() : "0.0";
	}

	@Override
	public void report() {
		// The cast holds only when the evaluation context is a Datastream; the report covers that
		// data stream's whole collection.
		new ReportGenerator(((Datastream) getEvaluationContext()).getCollection()).generate();
	}

	@Override
	public void finish() {
		// The checklist records its end time as the run finishes.
		checklist.markEnd();
	}

}
