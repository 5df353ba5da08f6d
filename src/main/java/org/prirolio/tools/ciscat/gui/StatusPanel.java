package org.prirolio.tools.ciscat.gui;

import org.prirolio.tools.ciscat.util.session.SessionManager;

/**
 * The remote target of an assessment whose content asks for one (an IOS or ASA device, or a host
 * named by ssh.session.host): its connection is entered as on the SSH test, and Next connects the
 * assessment's session, then goes on to the run.
 */
public final class StatusPanel extends SshTestPanel {
	private static final StatusPanel instance = new StatusPanel();

	private StatusPanel() {
		heading.setText("The assessment runs on a remote target: connect to it.");
	}

	public static StatusPanel getInstance() {
		return instance;
	}

	void handleNext() {
		connect(SessionManager.getInstance().getSession(), connected -> {
			if (connected) {
				showPanel(ProgressPanel.getInstance());
			}
		});
	}

	@Override
	public boolean preDisplayNextPanel() {
		return true;
	}

	@Override
	void updateButtons() {
		buttons("Connect", true, true, false, false);
	}

	@Override
	public WizardPanel getPreviousPanel() {
		return ProgressPanel.getInstance().getPreviousPanel();
	}
}
