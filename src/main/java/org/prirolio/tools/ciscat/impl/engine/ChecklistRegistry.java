package org.prirolio.tools.ciscat.impl.engine;

import java.util.Map;
import org.mitre.oval.xmlSchema.ovalDefinitions5.OvalDefinitionsDocument;
import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.prirolio.tools.ciscat.impl.scap12.CpeDictionary;
import org.prirolio.tools.ciscat.listener.ComponentValue;

/**
 * The OVAL engine: registered definitions documents and CPE dictionaries, their evaluation and
 * results.
 */
public final class ChecklistRegistry {
	private static final ChecklistRegistry instance = new ChecklistRegistry();

	public static ChecklistRegistry getInstance() {
		return instance;
	}

	public void loadDefinitions(OvalDefinitionsDocument.OvalDefinitions definitions, ComponentValue handler) {
		throw new UnsupportedOperationException("issue 3");
	}

	public void loadDictionary(String id, CpeDictionary dictionary) {
		throw new UnsupportedOperationException("issue 3");
	}

	public Map getCpeDictionaries() {
		throw new UnsupportedOperationException("issue 3");
	}

	public void initializeObjects() {
		throw new UnsupportedOperationException("issue 3");
	}

	public OvalResultsDocument.OvalResults getOvalResults() {
		throw new UnsupportedOperationException("issue 3");
	}

	public void beginEvaluation() {
		throw new UnsupportedOperationException("issue 3");
	}

	public void endEvaluation() {
		throw new UnsupportedOperationException("issue 3");
	}

	public void clear() {
		throw new UnsupportedOperationException("issue 3");
	}

}
