/*
 * Forwards the About action and its event to the static CiscatGui handler, passing the CiscatGui
 * instance given at construction.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.aboutActionPerformed.
 */
final class AboutListener implements ActionListener {
	private final CiscatGui gui;

	AboutListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.aboutActionPerformed(gui, event);
	}
}
