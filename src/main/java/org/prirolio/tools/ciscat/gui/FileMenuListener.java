package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Repaints the current panel when the File menu fires an action.
 */
final class FileMenuListener implements ActionListener {
	private final CiscatGui gui;

	FileMenuListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		gui.repaintPanel();
	}
}
