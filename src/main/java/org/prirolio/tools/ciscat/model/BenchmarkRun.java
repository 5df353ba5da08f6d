package org.prirolio.tools.ciscat.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.prirolio.tools.ciscat.api.ResultContext;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.core.InteractiveValue;
import org.prirolio.tools.ciscat.gui.ReportSettings;
import org.prirolio.tools.ciscat.handlers.ConnectionInfo;
import org.prirolio.tools.ciscat.impl.engine.ChecklistRegistry;
import org.prirolio.tools.ciscat.listener.ChecklistListener;
import org.prirolio.tools.ciscat.listener.ComponentValue;
import org.prirolio.tools.ciscat.listener.FailureHandler;
import org.prirolio.tools.ciscat.listener.ResultReporter;
import org.w3c.dom.Node;

/**
 * One runnable benchmark inside an evaluation context: an XCCDF checklist, an ECL benchmark or an
 * OVAL definitions document. The command line and the wizard select its profile, add listeners,
 * prepare it and hand it its report options; the assessment processor then drives the lifecycle
 * start, initialize, prepareEvaluation, assess (through the collection) and finish.
 */
public abstract class BenchmarkRun {

	private final Listeners listeners = new Listeners();
	private DataStream reportOptions;
	private ResultContext evaluationContext;
	private Date startTime;
	protected boolean platformValid = true;
	private ConnectionInfo connectionInfo;

	/**
	 * Every reporter, score listener, status handler and failure handler added to a run, seen as
	 * one object that passes each call on to the listeners of the matching kind.
	 */
	public static final class Listeners implements ResultReporter, ChecklistListener, ComponentValue, FailureHandler {
		private final List<EventListener> all = new CopyOnWriteArrayList<>();

		private <T> List<T> of(Class<T> kind) {
			List<T> list = new ArrayList<>();
			for (EventListener listener : all) {
				if (kind.isInstance(listener)) {
					list.add(kind.cast(listener));
				}
			}
			return list;
		}

		@Override
		public void reset() {
			of(ResultReporter.class).forEach(ResultReporter::reset);
		}

		@Override
		public void setRuleCount(int count) {
			of(ResultReporter.class).forEach(r -> r.setRuleCount(count));
		}

		@Override
		public void setProgress(int number, String text) {
			of(ResultReporter.class).forEach(r -> r.setProgress(number, text));
		}

		@Override
		public void setStatus(String text) {
			of(ResultReporter.class).forEach(r -> r.setStatus(text));
		}

		@Override
		public void setTimes(Date start, Date end) {
			of(ResultReporter.class).forEach(r -> r.setTimes(start, end));
		}

		@Override
		public void setElapsedTime(Date start, Date end) {
			of(ResultReporter.class).forEach(r -> r.setElapsedTime(start, end));
		}

		@Override
		public void checklistScored(String title, String score) {
			of(ChecklistListener.class).forEach(l -> l.checklistScored(title, score));
		}

		@Override
		public void definitionEvaluated(String definitionId, String title, String result) {
			of(ComponentValue.class).forEach(c -> c.definitionEvaluated(definitionId, title, result));
		}

		@Override
		public void handle() {
			of(FailureHandler.class).forEach(FailureHandler::handle);
		}
	}

	/** Reporters, score listeners, status and failure handlers; null is ignored. */
	public void addListener(EventListener listener) {
		if (listener != null) {
			listeners.all.add(listener);
		}
	}

	public final Listeners getReporter() {
		return listeners;
	}

	public ChecklistRegistry getEngine() {
		return ChecklistRegistry.getInstance();
	}

	public ResultContext getEvaluationContext() {
		return evaluationContext;
	}

	public void setEvaluationContext(ResultContext context) {
		this.evaluationContext = context;
	}

	public void setDataStream(DataStream ds) {
		this.reportOptions = ds;
	}

	public DataStream getDatastream() {
		return reportOptions;
	}

	public void setReportSettings(ReportSettings settings) {
		if (reportOptions == null) {
			reportOptions = new DataStream();
		}
		settings.applyTo(reportOptions);
	}

	public boolean isPlatformValid() {
		return platformValid;
	}

	/** Where the checks run, as the benchmark's content tells. */
	public ConnectionInfo getConnectionInfo() {
		if (connectionInfo == null) {
			connectionInfo = ConnectionInfo.forContent(getBenchmarkNode());
		}
		return connectionInfo;
	}

	/** The benchmark's content: its XCCDF Benchmark or OVAL definitions element or document. */
	protected abstract Node getBenchmarkNode();

	public boolean hasInteractiveValues() {
		ArrayList values = getInteractiveValues();
		return values != null && !values.isEmpty();
	}

	/** Forgets the answers given, so that the values are asked again. */
	public void resetInteractiveValues() {
		ArrayList values = getInteractiveValues();
		if (values != null) {
			for (Object value : values) {
				((InteractiveValue) value).setUserValue(null);
			}
		}
	}

	public void start() {
		startTime = new Date();
	}

	/** Answers given after tailoring override the profile's values. */
	public void prepareEvaluation() {
		applyInteractiveValues();
	}

	public void finish() {
		listeners.setElapsedTime(startTime, new Date());
	}

	public abstract String getName();

	public abstract String getTitle();

	/** The selected profile. */
	public abstract Profile getProfile();

	/** A profile by id, or else by title ignoring case; null when none matches. */
	public abstract Profile getProfile(String id);

	public abstract Profile getDefaultProfile();

	public abstract LinkedList getProfileIds();

	public abstract Map getProfiles();

	public abstract void selectProfile(Profile profile);

	public abstract ArrayList getInteractiveValues();

	public abstract void applyInteractiveValues();

	/** Loads what the selected profile needs, finds its interactive values and checks the platform. */
	public abstract void prepareRun();

	/** Applies the selected profile once the context's components are loaded. */
	public abstract void initialize();

	/** Evaluates the selected rules or definitions. */
	public abstract void assess();

	/** Writes the reports the report options ask for. */
	public abstract void report();
}
