/*
 * Forwards each action event, with the CiscatGui it was built with, to the static
 * CiscatGui.createDashboardActionPerformed; it keeps no other state.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.createDashboardActionPerformed.
 */
final class CreateDashboardListener implements ActionListener {
	private final CiscatGui gui;

	CreateDashboardListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.createDashboardActionPerformed(gui, event);
	}
}
