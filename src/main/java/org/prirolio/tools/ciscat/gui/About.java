package org.prirolio.tools.ciscat.gui;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Dialog of the wizard.
 */
public class About extends JDialog {

	public About(JFrame parent, boolean modal) {
		super(parent, modal);
		throw new UnsupportedOperationException("issue 9");
	}
}
