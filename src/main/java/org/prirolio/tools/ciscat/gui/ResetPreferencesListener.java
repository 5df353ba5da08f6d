/*
 * Passes each action event, with the window given at construction, to the static reset-preferences
 * handler of CiscatGui.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.resetPreferencesActionPerformed.
 */
final class ResetPreferencesListener implements ActionListener {
	private final CiscatGui gui;

	ResetPreferencesListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.resetPreferencesActionPerformed(gui, event);
	}
}
