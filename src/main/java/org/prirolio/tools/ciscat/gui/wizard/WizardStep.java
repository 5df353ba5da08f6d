package org.prirolio.tools.ciscat.gui.wizard;

/**
 * The wizard step offering report options; a collection turns on the options its format supports.
 */
public interface WizardStep {

	void setArfReportEnabled(boolean enabled);

	void setXmlReportEnabled(boolean enabled);

	void setTextReportEnabled(boolean enabled);

	void setCsvReportEnabled(boolean enabled);

	void setHtmlReportEnabled(boolean enabled);

	void setSummaryReportEnabled(boolean enabled);

	void setOvalReportEnabled(boolean enabled);

	void setReportOptionsEnabled(boolean enabled);
}
