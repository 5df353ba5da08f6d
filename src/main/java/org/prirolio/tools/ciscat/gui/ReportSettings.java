package org.prirolio.tools.ciscat.gui;

import org.prirolio.tools.ciscat.assessment.DataStream;

/**
 * The report options chosen in the wizard, copied onto each queued run's report options.
 */
public class ReportSettings {
	public boolean htmlReport = true;
	public boolean textReport;
	public boolean csvReport;
	public boolean xmlReport;
	public boolean arfReport;
	public boolean ovalResultsReport;
	public boolean reportAllTests;

	public void applyTo(DataStream ds) {
		ds.setHtmlReport(htmlReport);
		ds.setTextReport(textReport);
		ds.setCsvReport(csvReport);
		ds.setXmlReport(xmlReport);
		ds.setArfReport(arfReport);
		ds.setOvalResultsHtmlReport(ovalResultsReport);
		ds.setOvalResultsXmlReport(ovalResultsReport);
		ds.setReportAllTests(reportAllTests);
	}
}
