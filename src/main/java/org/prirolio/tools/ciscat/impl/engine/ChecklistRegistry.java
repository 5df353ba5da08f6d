package org.prirolio.tools.ciscat.impl.engine;

import java.util.Map;
import org.mitre.oval.xmlSchema.ovalDefinitions5.OvalDefinitionsDocument;
import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.mitre.oval.xmlSchema.ovalResults5.ResultEnumeration;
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

	/**
	 * Evaluates a registered definition with the given external variable values (variable id to
	 * value); results are kept for the OVAL results until clear().
	 */
	public ResultEnumeration.Enum evaluateDefinition(String definitionId, Map<String, String> externalValues) {
		throw new UnsupportedOperationException("issue 3");
	}

	/**
	 * The XCCDF result of a check on a definition: true is "pass", false "fail", error "error",
	 * unknown "unknown", not applicable "notapplicable", not evaluated (or no such definition)
	 * "notchecked"; negate swaps pass and fail.
	 */
	public String evaluateCheck(String definitionId, Map<String, String> externalValues, boolean negate) {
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
