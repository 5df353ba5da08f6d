/*
 * Passes each action event, with the window given at construction, to the static user-guide
 * handler of CiscatGui.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.userGuideActionPerformed.
 */
final class UserGuideListener implements ActionListener {
	private final CiscatGui gui;

	UserGuideListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.userGuideActionPerformed(gui, event);
	}
}
