/*
 * Passes each action event, with the window given at construction, to the static report-generation
 * handler of CiscatGui.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.generateReportActionPerformed.
 */
final class GenerateReportListener implements ActionListener {
	private final CiscatGui gui;

	GenerateReportListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.generateReportActionPerformed(gui, event);
	}
}
