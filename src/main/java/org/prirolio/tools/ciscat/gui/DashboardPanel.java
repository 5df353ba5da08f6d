package org.prirolio.tools.ciscat.gui;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.prirolio.tools.ciscat.cli.AggregationReporter;
import org.prirolio.tools.ciscat.cli.AggregationRunner;

/**
 * File &gt; Create Dashboard: the dashboard (dashboard.html and dashboard.csv) of the XML reports in
 * a folder, grouped into periods of the width given (e.g. 1M, 13W, 20D), built off the event thread
 * by the command line's aggregation (-ar, -ap, -as), whose status lines are shown.
 */
public final class DashboardPanel extends BasePanel {
	private static final DashboardPanel instance = new DashboardPanel();

	private final JTextField folder = new JTextField();
	private final JTextField period = new JTextField("1M", 6);
	private final JTextArea messages = area();

	private DashboardPanel() {
		folder.setName("folder");
		messages.setName("messages");
		rows(row(new JLabel("Folder of XML reports:"), folder, browse(folder, true)), row(new JLabel("Period:"), period),
				row(scroll(messages)));
	}

	public static DashboardPanel getInstance() {
		return instance;
	}

	@Override
	void updateButtons() {
		buttons("Create Dashboard", true, false, false, false);
	}

	/** Builds the dashboard; the wizard stays on this step. */
	@Override
	public boolean preDisplayNextPanel() {
		File dir = existing(folder, "folder");
		String width = period.getText().trim();
		if (dir == null || !dir.isDirectory() || !width.matches("(?i)[1-9][0-9]*[DWM]")) {
			if (dir != null) {
				error("Give a folder and a period: a number followed by D, W or M, e.g. 1M.");
			}
			return false;
		}
		Options options = new Options();
		options.addOption("ar", true, "");
		options.addOption("ap", true, "");
		options.addOption("as", false, "");
		CommandLine line;
		try {
			line = new BasicParser().parse(options, new String[] { "-ar", dir.getPath(), "-ap", width, "-as" });
		} catch (ParseException e) {
			error(e.getMessage());
			return false;
		}
		messages.setText("");
		AggregationReporter reporter = new AggregationReporter() {
			@Override
			public void showMessage(String message) {
				SwingUtilities.invokeLater(() -> messages.append(message + "\n"));
			}
		};
		work(() -> {
			new AggregationRunner(line, reporter).run();
			return new File(dir, "dashboard.html");
		}, html -> messages.append("Dashboard: " + html.getPath() + "\n"));
		return false;
	}
}
