/*
 * Declares what a caller needs to drive one standalone XCCDF 1.2 checklist: finding and selecting
 * profiles, attaching the data stream, result reporter, value handler, listener and failure
 * handler, then the run steps from loading components through evaluation and report generation.
 * The interface keeps no state and enforces no call order; both come from its implementations.
 */
package org.prirolio.tools.ciscat.impl.content.api;

import gov.nist.checklists.xccdf.x12.BenchmarkDocument;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.listener.ChecklistListener;
import org.prirolio.tools.ciscat.listener.ComponentValue;
import org.prirolio.tools.ciscat.listener.FailureHandler;
import org.prirolio.tools.ciscat.listener.ResultReporter;
import org.prirolio.tools.ciscat.model.Profile;
import org.prirolio.tools.ciscat.xccdf12.checklist.XccdfProfile;

/**
 * A standalone XCCDF 1.2 checklist, as its run drives it.
 */
public interface Checklist {

	String getId();

	XccdfProfile getProfile(String id);

	Profile getSelectedProfile();

	Profile getDefaultProfile();

	/**
	 * This and the other collection getters use raw types, so the element types are unstated and
	 * callers must cast what they take out.
	 */
	LinkedList getProfileIds();

	void setSelectedProfile(Profile profile);

	void loadComponents();

	ConcurrentHashMap getComponentDefinitions();

	void setDataStream(DataStream reportOptions);

	void setResultReporter(ResultReporter reporter);

	ResultReporter getResultReporter();

	void setValueHandler(ComponentValue handler);

	void setChecklistListener(ChecklistListener listener);

	ArrayList getInteractiveValues();

	void processInteractiveValues();

	boolean hasInteractiveValues();

	String getDescription();

	String getTitle();

	BenchmarkDocument.Benchmark getBenchmark();

	boolean shouldDisplayTestConnectionButton();

	int testConnection();

	void postSelect();

	void tailor();

	void evaluate();

	void reportGeneration();

	void setFailureHandler(FailureHandler callback);

	boolean validateChecklistCpe();

	void markStartTime();

	void reportElapsedTime();

	DataStream getDataStream();

	OvalResultsDocument.OvalResults getOvalResults();

	Map getProfiles();
}
