package org.prirolio.tools.ciscat.api;

import gov.nist.scap.schema.scap.source.x12.DataStreamCollectionDocument;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.gui.wizard.WizardStep;
import org.w3c.dom.Document;

/**
 * A loaded benchmark file of any supported format: validated, split into evaluation contexts
 * (data streams), queued with the assessment processor and executed.
 */
public interface DatastreamCollection {

	Document getDocument();

	/** Remembers where the file came from and loads the tailoring beside it, if any. */
	boolean loadTailoring(String uri);

	int validateCollectionXml(boolean stopOnErrors);

	ArrayList getValidationErrors();

	ArrayList runSchematron();

	void loadDataStreams();

	Map getDataStreams();

	LinkedList getDataStreamIds();

	ResultContext getDefaultDatastream();

	ResultContext getDatastream(String id);

	void setCurrentDatastream(ResultContext target);

	ResultContext getCurrentDatastream();

	String getCollectionId();

	String getCollectionName();

	String getTitle();

	DataStream getOptions();

	DataStreamCollectionDocument.DataStreamCollection getCollection();

	OvalResultsDocument.OvalResults getOvalResults();

	void loadOvalResults();

	void configureOptions(WizardStep wizStep);

	void execute();
}
