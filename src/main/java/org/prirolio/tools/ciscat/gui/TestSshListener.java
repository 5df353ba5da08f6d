/*
 * Passes each action event, with the window given at construction, to the static SSH-test handler
 * of CiscatGui.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.testSshActionPerformed.
 */
final class TestSshListener implements ActionListener {
	private final CiscatGui gui;

	TestSshListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.testSshActionPerformed(gui, event);
	}
}
