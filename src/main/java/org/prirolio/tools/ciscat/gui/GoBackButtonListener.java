/*
 * Passes each action event, with the window given at construction, to the static go-back handler
 * of CiscatGui.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.goBackButtonActionPerformed.
 */
final class GoBackButtonListener implements ActionListener {
	private final CiscatGui gui;

	GoBackButtonListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.goBackButtonActionPerformed(gui, event);
	}
}
