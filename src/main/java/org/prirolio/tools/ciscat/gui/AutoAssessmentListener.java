/*
 * Forwards each action event, with the CiscatGui it was built with, to the static
 * CiscatGui.autoSelectActionPerformed, and holds no other state.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.autoSelectActionPerformed.
 */
final class AutoAssessmentListener implements ActionListener {
	private final CiscatGui gui;

	AutoAssessmentListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.autoSelectActionPerformed(gui, event);
	}
}
