/*
 * Passes each action event, with the window given at construction, to the static result-location
 * handler of CiscatGui.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.setResultLocationActionPerformed.
 */
final class ResultLocationListener implements ActionListener {
	private final CiscatGui gui;

	ResultLocationListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.setResultLocationActionPerformed(gui, event);
	}
}
