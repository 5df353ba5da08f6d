/*
 * Holds the one results step for definition assessments. Adding another benchmark only flags the
 * shared wizard state, so the queue is kept.
 */
package org.prirolio.tools.ciscat.gui;

/**
 * The results of Definition(s) Assessment.
 */
public final class DefinitionResultsPanel extends ResultsPanel {
	private static final DefinitionResultsPanel instance = new DefinitionResultsPanel();

	private DefinitionResultsPanel() {
	}

	public static DefinitionResultsPanel getInstance() {
		return instance;
	}

	void addAnotherBenchmark() {
		queueAnother();
	}
}
