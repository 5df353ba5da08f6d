/*
 * Passes each action event, with the window given at construction, to the static exit handler of
 * CiscatGui.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.exitActionPerformed.
 */
final class ExitListener implements ActionListener {
	private final CiscatGui gui;

	ExitListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.exitActionPerformed(gui, event);
	}
}
