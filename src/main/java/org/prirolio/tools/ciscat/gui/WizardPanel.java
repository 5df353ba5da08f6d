package org.prirolio.tools.ciscat.gui;

import javax.swing.JButton;

/**
 * A step of the wizard, shown alone in the main window with the shared buttons.
 */
public interface WizardPanel {

	void initialize();

	void refresh();

	WizardState getState();

	void setState(WizardState state);

	WizardPanel getNextPanel();

	WizardPanel getPreviousPanel();

	/** False keeps the wizard on this step when Next is pressed. */
	boolean preDisplayNextPanel();

	void onLeave();

	void applyProfile(String profileName);

	void setNextButton(JButton button);

	void setBackButton(JButton button);

	void setRerunButton(JButton button);

	void setAddBenchmarkButton(JButton button);

	void setGui(CiscatGui gui);
}
