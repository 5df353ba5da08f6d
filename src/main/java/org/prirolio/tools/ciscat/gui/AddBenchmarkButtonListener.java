/*
 * Forwards the add-benchmark action and its event to the static CiscatGui handler, passing the
 * CiscatGui instance this listener was built with.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.addBenchmarkToAssessment.
 */
final class AddBenchmarkButtonListener implements ActionListener {
	private final CiscatGui gui;

	AddBenchmarkButtonListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.addBenchmarkToAssessment(gui, event);
	}
}
