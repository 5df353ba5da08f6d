package org.prirolio.tools.ciscat.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.prirolio.tools.ciscat.assessment.AssessmentProcessor;
import org.prirolio.tools.ciscat.event.AssessmentListener;
import org.prirolio.tools.ciscat.listener.ChecklistListener;
import org.prirolio.tools.ciscat.listener.FailureHandler;
import org.prirolio.tools.ciscat.listener.ResultReporter;
import org.prirolio.tools.ciscat.model.BenchmarkRun;
import org.prirolio.tools.ciscat.util.session.RemoteSession;
import org.prirolio.tools.ciscat.util.session.SessionManager;

/**
 * The run page of every assessment: runs the queue off the event thread, showing a progress bar, the
 * rule or definition being evaluated and the outcome of each as the runs report them, then offers
 * Next to the results, with the scores and the report files written.
 */
public final class ProgressPanel extends BasePanel implements ResultReporter, ChecklistListener, FailureHandler, AssessmentListener {
	private static final ProgressPanel instance = new ProgressPanel();
	private static final Set<BenchmarkRun> watched = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private final JLabel heading = new JLabel(" ");
	private final JLabel current = new JLabel(" ");
	private final JProgressBar bar = new JProgressBar();
	private final DefaultListModel<String> lines = new DefaultListModel<>();
	private final JList<String> list = new JList<>(lines);
	private WizardPanel from;
	private WizardPanel results;
	private AssessmentProcessor pending;
	private File folder;
	// written by the run's thread
	private final List<String> scores = Collections.synchronizedList(new ArrayList<>());
	private int number;
	private String step;
	private String outcome;

	private ProgressPanel() {
		bar.setStringPainted(true);
		rows(row(heading), row(bar), row(current), row(scroll(list)));
	}

	public static ProgressPanel getInstance() {
		return instance;
	}

	/** Adds the run page to the run's listeners, once. */
	static void watch(BenchmarkRun run) {
		if (watched.add(run)) {
			run.addListener(instance);
		}
	}

	/** Readies the run of the processor's queue, whose reports go to the folder, its results shown by the given step. */
	void prepare(WizardPanel from, AssessmentProcessor processor, File folder, WizardPanel results) {
		this.from = from;
		this.pending = processor;
		this.folder = folder;
		this.results = results;
	}

	/** The step to show next: the remote target's connection when the assessment needs one, else this page. */
	WizardPanel runPage() {
		RemoteSession session = SessionManager.getInstance().getSession();
		if (session != null && session.requiresConnection()) {
			StatusPanel.getInstance().initialize();
			return StatusPanel.getInstance();
		}
		return this;
	}

	void handleNext() {
		if (!busy && pending == null) {
			showPanel(results);
		}
	}

	@Override
	public WizardPanel getPreviousPanel() {
		return from;
	}

	/** Shown with a run readied, it starts it. */
	@Override
	public void refresh() {
		if (pending != null && !busy) {
			start();
		}
		super.refresh();
	}

	private void start() {
		AssessmentProcessor processor = pending;
		pending = null;
		lines.clear();
		scores.clear();
		bar.setValue(0);
		heading.setText("Assessing...");
		Map<File, Long> before = stamps(folder);
		work(() -> {
			processor.runAssessments();
			return null;
		}, none -> {
			state.scores.clear();
			state.scores.addAll(scores);
			state.reports.clear();
			state.reports.addAll(written(folder, before));
			state.ran = true;
			state.origin = from;
			heading.setText("Assessment complete. Next shows the results.");
		});
	}

	private void show(Runnable update) {
		SwingUtilities.invokeLater(update);
	}

	private void add(String line) {
		show(() -> {
			lines.addElement(line);
			list.ensureIndexIsVisible(lines.size() - 1);
		});
	}

	@Override
	public void reset() {
		number = 0;
		show(() -> bar.setValue(0));
	}

	@Override
	public void setRuleCount(int count) {
		show(() -> bar.setMaximum(count));
	}

	@Override
	public void setProgress(int number, String text) {
		this.number = number;
		step = number > 0 ? number + ". " + text : text;
		outcome = "";
		String shown = step;
		show(() -> current.setText(shown));
	}

	@Override
	public void setStatus(String text) {
		outcome = text;
	}

	@Override
	public void setTimes(Date start, Date end) {
		add(step + " -- " + outcome);
		int done = number;
		if (done > 0) {
			show(() -> bar.setValue(done));
		}
	}

	@Override
	public void setElapsedTime(Date start, Date end) {
		add("Total time: " + (end.getTime() - start.getTime()) / 1000.0 + "s");
	}

	@Override
	public void checklistScored(String title, String score) {
		scores.add(title + ": " + score);
		add("Score of " + title + ": " + score);
	}

	@Override
	public void handle() {
		add("The checklist's platform does not apply to this target.");
	}

	@Override
	public void assessmentStarted(int number, int count) {
		show(() -> heading.setText("Assessment " + number + " of " + count));
	}

	@Override
	public void assessmentComplete() {
		show(() -> current.setText("Reports written."));
	}

	@Override
	public void allAssessmentsComplete() {
		show(() -> bar.setValue(bar.getMaximum()));
	}
}
