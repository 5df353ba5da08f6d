package org.prirolio.tools.ciscat.gui;

/**
 * The results of New Assessment and of Run Vulnerability Assessment.
 */
public final class AssessmentResultsPanel extends ResultsPanel {
	private static final AssessmentResultsPanel instance = new AssessmentResultsPanel();

	private AssessmentResultsPanel() {
	}

	public static AssessmentResultsPanel getInstance() {
		return instance;
	}

	void addAnotherBenchmark() {
		queueAnother();
	}
}
