/*
 * Passes each action event, with the window given at construction, to the static
 * update-definitions handler of CiscatGui.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.updateDefinitionsActionPerformed.
 */
final class UpdateDefinitionsListener implements ActionListener {
	private final CiscatGui gui;

	UpdateDefinitionsListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.updateDefinitionsActionPerformed(gui, event);
	}
}
