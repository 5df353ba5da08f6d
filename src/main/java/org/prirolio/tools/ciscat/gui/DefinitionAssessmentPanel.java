/*
 * Takes an OVAL definitions file and an optional variables file, and loads the definitions through
 * OvalDefinitionsManager. It validates them, selects the default data stream, run and profile,
 * applies the variables, and makes that run the only entry in the queue. It then prepares
 * ProgressPanel with report settings that turn off the general HTML report and write the OVAL
 * results XML only when the box is ticked. Next then moves to the run page, which leads to
 * DefinitionResultsPanel.
 */
package org.prirolio.tools.ciscat.gui;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.prirolio.tools.ciscat.api.DatastreamCollection;
import org.prirolio.tools.ciscat.api.ResultContext;
import org.prirolio.tools.ciscat.benchmark.OvalDefinitionsManager;
import org.prirolio.tools.ciscat.model.BenchmarkRun;
import org.prirolio.tools.ciscat.model.BenchmarkTableEntry;

/**
 * File &gt; Definition(s) Assessment: an OVAL definitions file and, optionally, an OVAL variables
 * file giving its external variables. Next prepares them as the command line's -od and -ov do and
 * assesses them on the run page; the OVAL results HTML report is written, the XML one when asked.
 */
public final class DefinitionAssessmentPanel extends BasePanel {
	private static final DefinitionAssessmentPanel instance = new DefinitionAssessmentPanel();

	private final JTextField definitions = new JTextField();
	private final JTextField variables = new JTextField();
	private final JCheckBox xml = new JCheckBox("OVAL results XML report");

	private DefinitionAssessmentPanel() {
		definitions.setName("definitions");
		variables.setName("variables");
		rows(row(new JLabel("OVAL definitions file:"), definitions, browse(definitions, false)),
				row(new JLabel("OVAL variables file (optional):"), variables, browse(variables, false)), row(xml));
	}

	public static DefinitionAssessmentPanel getInstance() {
		return instance;
	}

	@Override
	public boolean preDisplayNextPanel() {
		File definitionsFile = existing(definitions, "OVAL definitions file");
		boolean noVariables = variables.getText().trim().isEmpty();
		// The variables file is checked only when one is named and the definitions file exists, so
		// at most one missing-file message is shown.
		File variablesFile = definitionsFile == null || noVariables ? null : existing(variables, "OVAL variables file");
		// Stops when the definitions file is missing, or when a variables file was named but was
		// not found.
		if (definitionsFile == null || variablesFile == null && !noVariables) {
			return false;
		}
		OvalDefinitionsManager manager = OvalDefinitionsManager.getInstance();
		BenchmarkTableEntry entry;
		try {
			entry = manager.loadDefinition(definitionsFile);
		} catch (RuntimeException e) {
			entry = null;
		}
		String problem = entry == null ? "The file holds no OVAL definitions." : problems(entry.getBenchmarkDocument());
		if (problem == null) {
			DatastreamCollection collection = entry.getBenchmarkDocument();
			ResultContext context = collection.getDefaultDatastream();
			context.validate();
			collection.setCurrentDatastream(context);
			BenchmarkRun run = context.getDefaultXccdf();
			context.selectBenchmark(run);
			run.selectProfile(run.getDefaultProfile());
			if (variablesFile != null) {
				// Variables are applied after the profile is selected and before queue prepares
				// the run.
				manager.loadVariables(variablesFile).apply();
			}
			// Only this run is assessed; any collections queued earlier are dropped.
			state.queue.clear();
			problem = queue(collection, run);
		}
		if (problem != null) {
			error(problem);
			return false;
		}
		ReportSettings settings = new ReportSettings();
		// Only the general HTML report is turned off here; the OVAL results HTML report is set per
		// run by prepareReports.
		settings.htmlReport = false;
		settings.ovalResultsReport = xml.isSelected();
		ProgressPanel.getInstance().prepare(this, state.processor(), prepareReports(settings), DefinitionResultsPanel.getInstance());
		return true;
	}

	@Override
	public WizardPanel getNextPanel() {
		return ProgressPanel.getInstance().runPage();
	}
}
