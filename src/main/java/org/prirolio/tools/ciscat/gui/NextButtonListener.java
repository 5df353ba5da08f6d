/*
 * Passes each action event, with the window given at construction, to the static Next handler of
 * CiscatGui.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.nextButtonActionPerformed.
 */
final class NextButtonListener implements ActionListener {
	private final CiscatGui gui;

	NextButtonListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.nextButtonActionPerformed(gui, event);
	}
}
