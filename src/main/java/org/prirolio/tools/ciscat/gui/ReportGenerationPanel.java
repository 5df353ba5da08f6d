package org.prirolio.tools.ciscat.gui;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.content.report.ReportGenerator;

/**
 * File &gt; Generate Report(s): the HTML, text and CSV reports of an XML report saved by an earlier
 * assessment, or of each one in a folder, written beside it off the event thread as -rg does; the
 * files written are listed.
 */
public final class ReportGenerationPanel extends BasePanel {
	private static final ReportGenerationPanel instance = new ReportGenerationPanel();

	private final JTextField report = new JTextField();
	private final JCheckBox html = new JCheckBox("HTML", true);
	private final JCheckBox text = new JCheckBox("Text");
	private final JCheckBox csv = new JCheckBox("CSV");
	private final JCheckBox all = new JCheckBox("All tests");
	private final JTextArea output = area();

	private ReportGenerationPanel() {
		report.setName("report");
		output.setName("written");
		rows(row(new JLabel("XML report or folder:"), report, browse(report, false)), row(new JLabel("Reports:"), html, text, csv, all),
				row(scroll(output)));
	}

	public static ReportGenerationPanel getInstance() {
		return instance;
	}

	@Override
	void updateButtons() {
		buttons("Generate Reports", true, false, false, false);
	}

	/** Writes the reports; the wizard stays on this step. */
	@Override
	public boolean preDisplayNextPanel() {
		File xml = existing(report, "XML report");
		if (xml == null) {
			return false;
		}
		DataStream options = new DataStream();
		options.setHtmlReport(html.isSelected());
		options.setTextReport(text.isSelected());
		options.setCsvReport(csv.isSelected());
		options.setReportAllTests(all.isSelected());
		File dir = xml.isDirectory() ? xml : xml.getAbsoluteFile().getParentFile();
		Map<File, Long> before = stamps(dir);
		output.setText("");
		// "NAME.xml" gives "NAME.html", "NAME.txt" and "NAME.csv"
		List<String> names = Arrays.stream(xml.isDirectory() ? xml.list() : new String[] { xml.getName() })
				.filter(n -> n.toLowerCase().endsWith(".xml")).map(n -> n.substring(0, n.length() - 4)).toList();
		work(() -> {
			ReportGenerator.getInstance().generate(options, xml);
			return written(dir, before).stream().filter(f -> names.contains(f.getName().replaceFirst("\\.(html|txt|csv)$", ""))).toList();
		}, files -> {
			output.setText(files.size() + " report(s) written:\n");
			files.forEach(f -> output.append(f.getPath() + "\n"));
		});
		return false;
	}
}
