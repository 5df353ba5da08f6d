/*
 * Passes each action event, with the window given at construction, to the static XML-guide handler
 * of CiscatGui.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.xmlGuideActionPerformed.
 */
final class XmlGuideListener implements ActionListener {
	private final CiscatGui gui;

	XmlGuideListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.xmlGuideActionPerformed(gui, event);
	}
}
