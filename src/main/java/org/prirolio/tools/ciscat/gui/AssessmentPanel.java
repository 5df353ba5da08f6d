/*
 * Wizard step that shows the queued benchmarks, their interactive values in a table and the report
 * checkboxes. refresh rebuilds all three from the shared state: it disables every box and lets
 * each queued collection re-enable the formats it offers through the enabling callbacks. The boxes
 * stay enabled only if some collection switched report options on. run, reached from Next or
 * Re-Run, writes the edited settings back into the values, turns the enabled, ticked boxes into
 * report settings and hands them to the progress page.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import org.prirolio.tools.ciscat.api.DatastreamCollection;
import org.prirolio.tools.ciscat.core.InteractiveValue;
import org.prirolio.tools.ciscat.gui.wizard.WizardStep;

/**
 * Step 2 of New Assessment: the benchmarks queued, their interactive values (the setting column can
 * be edited) and the report options their formats offer. Next, and Re-Run once the queue has been
 * assessed, assess the queue on the run page.
 */
public final class AssessmentPanel extends BasePanel implements WizardStep {
	private static final AssessmentPanel instance = new AssessmentPanel();

	private final JTextArea queued = area();
	private final DefaultTableModel values = new DefaultTableModel(new Object[] { "Value", "Setting" }, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the Setting column accepts edits; the Value column is a read-only label.
			return column == 1;
		}
	};
	private final JTable table = new JTable(values);
	private final JCheckBox html = new JCheckBox("HTML", true);
	private final JCheckBox text = new JCheckBox("Text");
	private final JCheckBox csv = new JCheckBox("CSV");
	private final JCheckBox xml = new JCheckBox("XML");
	private final JCheckBox arf = new JCheckBox("ARF");
	private final JCheckBox oval = new JCheckBox("OVAL results");
	private final JCheckBox all = new JCheckBox("All tests");
	private final JCheckBox[] boxes = { html, text, csv, xml, arf, oval, all };
	private boolean optionsOn;
	/**
	 * Holds the values in table row order; run relies on row i matching shown.get(i), so refresh
	 * fills both together.
	 */
	private List shown = new ArrayList();

	private AssessmentPanel() {
		queued.setName("queued");
		queued.setRows(3);
		table.setPreferredScrollableViewportSize(new Dimension(400, 100));
		rows(row(new JLabel("Benchmarks to assess:")), row(scroll(queued)), row(new JLabel("Interactive values:")), row(scroll(table)),
				row(new JLabel("Reports:"), html, text, csv, xml, arf, oval, all));
	}

	public static AssessmentPanel getInstance() {
		return instance;
	}

	void handleNext() {
		run();
	}

	void rerunAssessment() {
		run();
	}

	private void run() {
		if (table.isEditing()) {
			// Commits any edit in progress, so the typed text is in the model before the settings
			// are read back.
			table.getCellEditor().stopCellEditing();
		}
		// Copies each row's setting into its value, including the default shown when the user
		// changed nothing.
		for (int i = 0; i < shown.size(); i++) {
			((InteractiveValue) shown.get(i)).setUserValue((String) values.getValueAt(i, 1));
		}
		ReportSettings settings = new ReportSettings();
		settings.htmlReport = on(html);
		settings.textReport = on(text);
		settings.csvReport = on(csv);
		settings.xmlReport = on(xml);
		settings.arfReport = on(arf);
		settings.ovalResultsReport = on(oval);
		settings.reportAllTests = on(all);
		ProgressPanel progress = ProgressPanel.getInstance();
		progress.prepare(this, state.processor(), prepareReports(settings), AssessmentResultsPanel.getInstance());
		showPanel(progress.runPage());
	}

	private static boolean on(JCheckBox box) {
		// A disabled box counts as off even when ticked, so a format no collection offered is
		// never requested.
		return box.isEnabled() && box.isSelected();
	}

	/** Shows the queue, its interactive values and the report options its collections offer. */
	@Override
	public void refresh() {
		queued.setText(state.processor().describeCollections().toString());
		shown = state.processor().collectInteractiveValues();
		values.setRowCount(0);
		for (Object value : shown) {
			InteractiveValue iv = (InteractiveValue) value;
			// A missing or empty title falls back to the value's id.
			String title = iv.getTitle() == null || iv.getTitle().isEmpty() ? iv.getId() : iv.getTitle();
			// Shows the user's earlier setting if there is one, otherwise the default.
			values.addRow(new Object[] { title, iv.getUserValue() != null ? iv.getUserValue() : iv.getDefaultValue() });
		}
		// Reset before the callbacks, which can only switch things on.
		optionsOn = false;
		for (JCheckBox box : boxes) {
			box.setEnabled(false);
		}
		for (DatastreamCollection c : state.queue) {
			// Collections call the enabling methods below, which only OR in, so any one collection
			// offering a format enables it for the whole queue.
			c.configureOptions(this);
		}
		for (JCheckBox box : boxes) {
			// If no collection passed true to setReportOptionsEnabled, every box ends up disabled.
			box.setEnabled(optionsOn && box.isEnabled());
		}
		if (!html.isEnabled()) {
			// When HTML is unavailable, OVAL results is ticked; it is only produced if its own box
			// is also enabled.
			oval.setSelected(true);
		}
		super.refresh();
	}

	@Override
	void updateButtons() {
		buttons("Next", !state.queue.isEmpty(), true, state.ran, false);
	}

	@Override
	public WizardPanel getPreviousPanel() {
		return BenchmarkSelectionPanel.getInstance();
	}

	@Override
	public void setArfReportEnabled(boolean enabled) {
		// ORs with the current state, so a later collection passing false cannot disable a format
		// an earlier one enabled; the other report setters below follow the same rule.
		arf.setEnabled(arf.isEnabled() || enabled);
	}

	@Override
	public void setXmlReportEnabled(boolean enabled) {
		xml.setEnabled(xml.isEnabled() || enabled);
	}

	@Override
	public void setTextReportEnabled(boolean enabled) {
		text.setEnabled(text.isEnabled() || enabled);
	}

	@Override
	public void setCsvReportEnabled(boolean enabled) {
		csv.setEnabled(csv.isEnabled() || enabled);
	}

	@Override
	public void setHtmlReportEnabled(boolean enabled) {
		html.setEnabled(html.isEnabled() || enabled);
	}

	/** The reports summarise the applicable tests; "All tests" makes them show every test. */
	@Override
	public void setSummaryReportEnabled(boolean enabled) {
		all.setEnabled(all.isEnabled() || enabled);
	}

	@Override
	public void setOvalReportEnabled(boolean enabled) {
		oval.setEnabled(oval.isEnabled() || enabled);
	}

	@Override
	public void setReportOptionsEnabled(boolean enabled) {
		// Same OR rule: once any collection turns report options on in a refresh, they stay on
		// until the next refresh resets them.
		optionsOn |= enabled;
	}
}
