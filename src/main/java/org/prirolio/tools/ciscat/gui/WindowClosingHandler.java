package org.prirolio.tools.ciscat.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Hands the closing of the window to CiscatGui.formWindowClosing.
 */
final class WindowClosingHandler extends WindowAdapter {
	private final CiscatGui gui;

	WindowClosingHandler(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void windowClosing(WindowEvent event) {
		CiscatGui.formWindowClosing(gui, event);
	}
}
