/*
 * Lists the benchmarks that the OvalDefinitionsManager inventory returns. On Next it loads each
 * one, validates it, picks its default data stream and checklist, and applies the profile the
 * entry names for the chosen level, or else the run's default profile. It then queues each through
 * BasePanel.queue. A problem with one benchmark is added to a single error message and does not
 * stop the loop, so the benchmarks that do load are still assessed. When anything is queued,
 * ProgressPanel is prepared with the queue's processor, the results folder and AutoResultsPanel,
 * and Next moves to its run page.
 */
package org.prirolio.tools.ciscat.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;

import org.prirolio.tools.ciscat.api.DatastreamCollection;
import org.prirolio.tools.ciscat.api.ResultContext;
import org.prirolio.tools.ciscat.benchmark.BenchmarkFactory;
import org.prirolio.tools.ciscat.benchmark.OvalDefinitionsManager;
import org.prirolio.tools.ciscat.model.BenchmarkRun;
import org.prirolio.tools.ciscat.model.BenchmarkTableEntry;
import org.prirolio.tools.ciscat.model.Profile;
import org.prirolio.tools.ciscat.util.BenchmarkEntry;
import org.prirolio.tools.ciscat.util.CiscatUtilities;

/**
 * Options &gt; Automatic Benchmark Selection &amp; Assessment: lists the benchmarks the inventory
 * selects for this computer; Next queues each with its level 1 (or, when chosen, level 2) profile or
 * else its default one, as -aa does, and assesses them on the run page.
 */
public final class AutoAssessmentPanel extends BasePanel {
	private static final AutoAssessmentPanel instance = new AutoAssessmentPanel();

	private final DefaultListModel<String> titles = new DefaultListModel<>();
	private final JCheckBox level2 = new JCheckBox("Use the level 2 profiles");
	/**
	 * Raw list of BenchmarkEntry objects that stays index-aligned with titles; it is replaced on
	 * each initialize.
	 */
	private List entries = new ArrayList();

	private AutoAssessmentPanel() {
		rows(row(new JLabel("Benchmarks selected for this computer:")), row(scroll(new JList<>(titles))), row(level2));
	}

	public static AutoAssessmentPanel getInstance() {
		return instance;
	}

	@Override
	public void initialize() {
		super.initialize();
		entries = OvalDefinitionsManager.getInstance().getBenchmarkInventory();
		// Cleared before refilling so that a repeat visit does not append the titles a second
		// time.
		titles.clear();
		for (Object entry : entries) {
			titles.addElement(((BenchmarkEntry) entry).getTitle());
		}
	}

	@Override
	public boolean preDisplayNextPanel() {
		// Emptied first so that running this step again assesses only the current inventory, not
		// the benchmarks queued last time.
		state.queue.clear();
		StringBuilder problems = new StringBuilder();
		BenchmarkFactory factory = BenchmarkFactory.getInstance();
		for (Object item : entries) {
			BenchmarkEntry entry = (BenchmarkEntry) item;
			File file = CiscatUtilities.getInstance().getCiscatFile(entry.getPath());
			// A path that resolves to a file is read from disk; otherwise it is read as a
			// resource, with a leading slash added, so "a/b.xml" is looked up as "/a/b.xml".
			BenchmarkTableEntry loaded = file != null ? factory.readCustomBenchmark(file)
					: factory.readCustomBenchmarkResource(entry.getPath().startsWith("/") ? entry.getPath() : "/" + entry.getPath());
			String problem = loaded == null ? "It could not be read." : problems(loaded.getBenchmarkDocument());
			if (problem == null) {
				DatastreamCollection collection = loaded.getBenchmarkDocument();
				ResultContext context = collection.getDefaultDatastream();
				context.validate();
				collection.setCurrentDatastream(context);
				BenchmarkRun run = context.getDefaultXccdf();
				context.selectBenchmark(run);
				String levelProfile = level2.isSelected() ? entry.getLevel2Profile() : entry.getLevel1Profile();
				// If no profile is named for the level, the run's default is used; if the named
				// profile is not found, nothing is selected and queue then reports the run when it
				// has no profile.
				Profile profile = levelProfile != null ? run.getProfile(levelProfile) : run.getDefaultProfile();
				if (profile != null) {
					run.selectProfile(profile);
				}
				problem = queue(collection, run);
			}
			if (problem != null) {
				problems.append(entry.getTitle()).append(": ").append(problem).append('\n');
			}
		}
		// An empty queue with no recorded problem means the inventory was empty, and this is
		// reported instead of doing nothing.
		if (state.queue.isEmpty() && problems.length() == 0) {
			problems.append("The inventory selects no benchmark for this computer.");
		}
		if (problems.length() > 0) {
			error(problems.toString());
		}
		// Even after errors, Next goes on when at least one benchmark was queued; it stays on this
		// step only when none was.
		if (state.queue.isEmpty()) {
			return false;
		}
		ProgressPanel.getInstance().prepare(this, state.processor(), prepareReports(new ReportSettings()), AutoResultsPanel.getInstance());
		return true;
	}

	@Override
	public WizardPanel getNextPanel() {
		return ProgressPanel.getInstance().runPage();
	}
}
