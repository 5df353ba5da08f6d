package org.prirolio.tools.ciscat.gui;

import java.io.File;

import javax.swing.JTextArea;

/**
 * What the last run gave: the score of each checklist and the report files written. Next starts a new
 * assessment; Add Another Benchmark goes to the benchmark selection keeping the queue, so that the
 * next run assesses it together with the benchmark added. Go Back returns to the step that started
 * the run.
 */
abstract class ResultsPanel extends BasePanel {
	private final JTextArea text = area();

	ResultsPanel() {
		text.setName("results");
		rows(row(scroll(text)));
	}

	@Override
	public void refresh() {
		StringBuilder shown = new StringBuilder("Scores:\n");
		state.scores.forEach(score -> shown.append("  ").append(score).append('\n'));
		shown.append("\nReports written:\n");
		for (File report : state.reports) {
			shown.append("  ").append(report.getPath()).append('\n');
		}
		text.setText(shown.toString());
		super.refresh();
	}

	@Override
	void updateButtons() {
		buttons("New Assessment", true, getPreviousPanel() != null, false, true);
	}

	/** Asked by Next: true starts afresh; after Add Another Benchmark the queue is kept for the next choice. */
	boolean shouldRestart() {
		boolean restart = !state.addAnother;
		state.addAnother = false;
		state.collection = null;
		state.run = null;
		return restart;
	}

	final void queueAnother() {
		state.addAnother = true;
	}

	@Override
	public WizardPanel getNextPanel() {
		return BenchmarkSelectionPanel.getInstance();
	}

	@Override
	public WizardPanel getPreviousPanel() {
		return state.origin;
	}
}
