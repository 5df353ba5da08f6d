/*
 * Passes each action event, with the window given at construction, to the static new-assessment
 * handler of CiscatGui.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.newAssessmentActionPerformed.
 */
final class NewAssessmentListener implements ActionListener {
	private final CiscatGui gui;

	NewAssessmentListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.newAssessmentActionPerformed(gui, event);
	}
}
