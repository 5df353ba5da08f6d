package org.prirolio.tools.ciscat.scap.checklist.api;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.listener.ChecklistListener;
import org.prirolio.tools.ciscat.listener.ComponentValue;
import org.prirolio.tools.ciscat.listener.FailureHandler;
import org.prirolio.tools.ciscat.listener.ResultReporter;
import org.prirolio.tools.ciscat.model.Profile;
import org.prirolio.tools.ciscat.scap.checklist.ScapProfile;

/**
 * An XCCDF 1.1 (SCAP 1.0/1.1) checklist, as its run drives it.
 */
public interface ScapChecklist {

	String getId();

	Map getProfiles();

	ScapProfile getProfile(String profileId);

	Profile getSelectedProfile();

	Profile getDefaultProfile();

	LinkedList getProfileIds();

	void setProfile(Profile profile);

	void loadComponents();

	void setReportSink(DataStream reportSink);

	void setProgressMonitor(ResultReporter progressMonitor);

	ResultReporter getProgressMonitor();

	void setResultHandler(ComponentValue resultHandler);

	void setEventListener(ChecklistListener listener);

	ArrayList getInteractiveValues();

	void processInteractiveValues();

	boolean hasInteractiveValues();

	String getDescription();

	String getTitle();

	boolean shouldDisplayTestConnectionButton();

	int testConnection();

	void postSelect();

	void tailor();

	void evaluate();

	void generateReports();

	void setFailureHandler(FailureHandler failureHandler);

	boolean validateChecklistCpe();

	void markStartTime();

	void recordTimings();

	DataStream getReportSink();
}
