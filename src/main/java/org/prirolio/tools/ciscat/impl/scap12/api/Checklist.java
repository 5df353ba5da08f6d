/*
 * Declares what a SCAP 1.2 checklist offers on top of ResultSource. It reads its benchmark,
 * profiles, rules and OVAL results. It takes the data stream, reporter, connection, listener and
 * failure handler it is given. It handles interactive values. Its run is made of the steps tailor,
 * evaluate and reportResults, with markStart and markEnd around them. It returns raw Map,
 * LinkedList, ArrayList and ConcurrentHashMap types, so callers must cast what they take out of
 * them.
 */
package org.prirolio.tools.ciscat.impl.scap12.api;

import gov.nist.checklists.xccdf.x12.BenchmarkDocument;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.prirolio.tools.ciscat.api.ResultSource;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.handlers.ConnectionInfo;
import org.prirolio.tools.ciscat.impl.scap12.ScapProfile;
import org.prirolio.tools.ciscat.listener.ChecklistListener;
import org.prirolio.tools.ciscat.listener.FailureHandler;
import org.prirolio.tools.ciscat.listener.ResultReporter;
import org.prirolio.tools.ciscat.model.Profile;

/**
 * An XCCDF 1.2 checklist of a SCAP 1.2 data stream, as its run drives it.
 */
public interface Checklist extends ResultSource {

	String getBenchmarkId();

	Map getProfiles();

	void selectProfileFor(Profile profile);

	void loadComponents();

	ConcurrentHashMap getRuleMap();

	Profile getSelectedProfile();

	Profile getDefaultProfile();

	LinkedList getProfileOrder();

	ScapProfile getProfile(String id);

	void setDatastream(DataStream d);

	void setReporter(ResultReporter r);

	void setConnectionInfo(ConnectionInfo info);

	void onEvent(ChecklistListener l);

	ArrayList getInteractiveValues();

	void processInteractiveValues();

	boolean isInteractiveValuesPresent();

	void setFailureHandler(FailureHandler fh);

	boolean validateChecklistCpe();

	String getDescription();

	String getTitle();

	BenchmarkDocument.Benchmark getBenchmark();

	boolean shouldDisplayTestButton();

	int testConnection();

	void checkInteractiveValues();

	void tailor();

	void evaluate();

	void reportResults();

	void markStart();

	void markEnd();

	OvalResultsDocument.OvalResults getOvalResults();
}
