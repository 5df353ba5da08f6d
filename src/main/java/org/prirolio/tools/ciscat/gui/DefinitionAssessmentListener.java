/*
 * Forwards each action event, along with the CiscatGui it was built with, to the static
 * CiscatGui.definitionAssessmentActionPerformed; it keeps no other state.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hands the action to CiscatGui.definitionAssessmentActionPerformed.
 */
final class DefinitionAssessmentListener implements ActionListener {
	private final CiscatGui gui;

	DefinitionAssessmentListener(CiscatGui gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		CiscatGui.definitionAssessmentActionPerformed(gui, event);
	}
}
