/*
 * Passes each action event, with the window given at construction, to the static rerun handler of
 * CiscatGui.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.rerunAssessment.
 */
final class RerunButtonListener implements ActionListener {
	private final CiscatGui gui;

	RerunButtonListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.rerunAssessment(gui, event);
	}
}
