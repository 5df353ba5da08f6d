package org.prirolio.tools.ciscat.gui;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A step of the wizard.
 */
public final class BenchmarkSelectionPanel extends JPanel implements WizardPanel {
	private static final BenchmarkSelectionPanel instance = new BenchmarkSelectionPanel();

	public static BenchmarkSelectionPanel getInstance() {
		return instance;
	}

	@Override
	public void initialize() {
		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public void refresh() {
		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public WizardState getState() {
		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public void setState(WizardState state) {
		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public WizardPanel getNextPanel() {
		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public WizardPanel getPreviousPanel() {
		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public boolean preDisplayNextPanel() {
		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public void onLeave() {
		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public void applyProfile(String profileName) {
		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public void setNextButton(JButton button) {
		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public void setBackButton(JButton button) {
		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public void setRerunButton(JButton button) {
		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public void setAddBenchmarkButton(JButton button) {
		throw new UnsupportedOperationException("issue 9");
	}

	@Override
	public void setGui(CiscatGui gui) {
		throw new UnsupportedOperationException("issue 9");
	}

}
