package org.prirolio.tools.ciscat.gui;

/**
 * The results of Automatic Benchmark Selection &amp; Assessment.
 */
public final class AutoResultsPanel extends ResultsPanel {
	private static final AutoResultsPanel instance = new AutoResultsPanel();

	private AutoResultsPanel() {
	}

	public static AutoResultsPanel getInstance() {
		return instance;
	}

	/** Declines when the automatic selection queued nothing to assess with another benchmark. */
	boolean addAnotherBenchmark() {
		if (state.queue.isEmpty()) {
			return false;
		}
		queueAnother();
		return true;
	}
}
