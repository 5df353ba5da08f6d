package org.prirolio.tools.ciscat.impl.engine;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.xmlbeans.XmlException;
import org.mitre.oval.xmlSchema.ovalDefinitions5.OvalDefinitionsDocument;
import org.mitre.oval.xmlSchema.ovalResults5.OvalResultsDocument;
import org.mitre.oval.xmlSchema.ovalResults5.ResultEnumeration;
import org.prirolio.tools.ciscat.impl.oval.OvalEngine;
import org.prirolio.tools.ciscat.impl.scap12.CpeDictionary;
import org.prirolio.tools.ciscat.listener.ComponentValue;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The OVAL engine: registered definitions documents and CPE dictionaries, their evaluation and
 * results.
 */
public final class ChecklistRegistry {
	private static final ChecklistRegistry instance = new ChecklistRegistry();

	private final OvalEngine engine = new OvalEngine();
	private final Map dictionaries = new LinkedHashMap();
	private int clears;

	public static ChecklistRegistry getInstance() {
		return instance;
	}

	public void loadDefinitions(OvalDefinitionsDocument.OvalDefinitions definitions, ComponentValue handler) {
		registerDefinitions(definitions.getDomNode(), handler);
	}

	/** Registers an OVAL definitions document (or its root element); the handler is told each of its definitions' results. */
	public synchronized void registerDefinitions(Node definitions, ComponentValue handler) {
		engine.register(definitions, handler);
	}

	public synchronized void loadDictionary(String id, CpeDictionary dictionary) {
		dictionaries.put(id, dictionary);
	}

	/** Values of external variables from an OVAL variables file, by variable id; they apply to every evaluation until clear(). */
	public synchronized void setExternalVariables(Map<String, List<String>> values) {
		engine.setFileVariables(values);
	}

	/**
	 * Evaluates a registered definition with the given external variable values (variable id to
	 * value); results are kept for the OVAL results until clear().
	 */
	public synchronized ResultEnumeration.Enum evaluateDefinition(String definitionId, Map<String, String> externalValues) {
		return ResultEnumeration.Enum.forString(engine.evaluateDefinition(definitionId, externalValues));
	}

	/** Evaluates a registered test, for tests that no definition refers to. */
	public synchronized String evaluateTest(String testId, Map<String, String> externalValues) {
		return engine.evaluateTest(testId, externalValues);
	}

	/** Collects a registered object, for objects that no test refers to. */
	public synchronized void collectObject(String objectId, Map<String, String> externalValues) {
		engine.collectObject(objectId, externalValues);
	}

	/**
	 * The XCCDF result of a check on a definition: true is "pass", false "fail", error "error",
	 * unknown "unknown", not applicable "notapplicable", not evaluated (or no such definition)
	 * "notchecked"; negate swaps pass and fail.
	 */
	public synchronized String evaluateCheck(String definitionId, Map<String, String> externalValues, boolean negate) {
		if (!engine.hasDefinition(definitionId)) {
			return "notchecked";
		}
		switch (engine.evaluateDefinition(definitionId, externalValues)) {
		case "true":
			return negate ? "fail" : "pass";
		case "false":
			return negate ? "pass" : "fail";
		case "error":
			return "error";
		case "unknown":
			return "unknown";
		case "not applicable":
			return "notapplicable";
		default:
			return "notchecked";
		}
	}

	/** True when no platform is named or a registered CPE dictionary finds the target one of them. */
	public synchronized boolean isPlatformApplicable(String... cpeNames) {
		if (cpeNames.length == 0) {
			return true;
		}
		for (String cpeName : cpeNames) {
			for (Object dictionary : dictionaries.values()) {
				if (((CpeDictionary) dictionary).evaluate(cpeName) == ResultEnumeration.TRUE) {
					return true;
				}
			}
		}
		return false;
	}

	public synchronized Map getCpeDictionaries() {
		return dictionaries;
	}

	/** Forgets the objects collected and results of earlier evaluations, so that the next one looks at the target afresh. */
	public synchronized void initializeObjects() {
		engine.reset();
	}

	/** The OVAL results document of the evaluations since the last reset. */
	public synchronized Document buildOvalResults() {
		return engine.buildResults();
	}

	public synchronized OvalResultsDocument.OvalResults getOvalResults() {
		try {
			return OvalResultsDocument.Factory.parse(engine.buildResults()).getOvalResults();
		} catch (XmlException e) {
			LogManager.getLogger("org.prirolio.tools.ciscat.oval").warn("ChecklistRegistry::getOvalResults", e);
			return null;
		}
	}

	/** An assessment begins: its time is the results' timestamp. */
	public synchronized void beginEvaluation() {
		engine.setStarted(new Date());
	}

	/** An assessment ended (its reports are written): its results are forgotten. */
	public synchronized void endEvaluation() {
		engine.reset();
	}

	/** Forgets everything: definitions, dictionaries, variable values and results. */
	public synchronized void clear() {
		engine.clear();
		dictionaries.clear();
		clears++;
	}

	/** How often the registry was cleared: components registered before must be registered again. */
	public synchronized int getClears() {
		return clears;
	}

}
