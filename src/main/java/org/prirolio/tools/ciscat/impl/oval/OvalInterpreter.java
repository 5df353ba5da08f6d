package org.prirolio.tools.ciscat.impl.oval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.impl.oval.operations.OperationEvaluator;
import org.prirolio.tools.ciscat.util.XmlNamespaces;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Evaluates OVAL definitions for one set of external variable values (one variable instance):
 * criteria and extended definitions, tests with their existence check, check and state operator,
 * states, objects with their filters, and constant, external and local variables. Each definition,
 * test and collected object is kept as an element of the OVAL results (or system characteristics)
 * document, and each result is worked out once.
 */
public final class OvalInterpreter {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.oval");
	private static final OperationEvaluator operations = new OperationEvaluator();

	/** A definition, test or object that cannot be evaluated; its result is "error". */
	static final class OvalException extends RuntimeException {
		OvalException(String message) {
			super(message);
		}
	}

	final int instance;
	private final Map<String, Element> elements;
	private final Map<String, List<String>> externals;
	private final List<OvalProbes.Item> allItems;
	private final Document out;
	final Map<String, Element> definitions = new LinkedHashMap<>();
	final Map<String, Element> tests = new LinkedHashMap<>();
	final Map<String, Element> objects = new LinkedHashMap<>();
	private final Map<String, List<OvalProbes.Item>> items = new HashMap<>();
	private final Map<String, List<String>> variables = new HashMap<>();
	private final Set<String> pending = new HashSet<>();
	/** The variables used by the test or object being evaluated. */
	private Map<String, List<String>> used = new LinkedHashMap<>();

	/**
	 * @param elements definitions, tests, objects, states and variables by id
	 * @param externals values of the external variables by id
	 * @param allItems the items collected so far, to which this one adds (an item's id is its number)
	 * @param out the document the result elements are made in
	 */
	OvalInterpreter(int instance, Map<String, Element> elements, Map<String, List<String>> externals, List<OvalProbes.Item> allItems, Document out) {
		this.instance = instance;
		this.elements = elements;
		this.externals = externals;
		this.allItems = allItems;
		this.out = out;
	}

	boolean isEvaluated(String definitionId) {
		return definitions.containsKey(definitionId);
	}

	/** The result of a definition: its criteria (negated when asked), or "not evaluated" without criteria. */
	public String definition(String id) {
		Element done = definitions.get(id);
		if (done != null) {
			return done.getAttribute("result");
		}
		Element definition = elements.get(id);
		if (definition == null || !pending.add(id)) {
			log.warn("OVAL -- definition " + id + (definition == null ? " does not exist" : " extends itself"));
			return OvalLogic.ERROR;
		}
		Element result = result("definition", definition);
		result.setAttribute("definition_id", id);
		result.setAttribute("class", definition.getAttribute("class"));
		Element criteria = child(definition, "criteria");
		String r = OvalLogic.NOT_EVALUATED;
		if (criteria != null) {
			r = negateAndRecord(criteria, criteria(criteria, result), result);
		}
		result.setAttribute("result", r);
		pending.remove(id);
		definitions.put(id, result);
		return r;
	}

	private String criteria(Element criteria, Element parent) {
		Element result = (Element) parent.appendChild(out.createElementNS(XmlNamespaces.OVAL_RESULTS, "criteria"));
		List<String> results = new ArrayList<>();
		for (Element child : children(criteria, null)) {
			String r;
			switch (child.getLocalName()) {
			case "criteria":
				r = criteria(child, result);
				break;
			case "criterion": {
				String ref = child.getAttribute("test_ref");
				r = test(ref);
				result("criterion", elements.get(ref), result).setAttribute("test_ref", ref);
				break;
			}
			case "extend_definition": {
				String ref = child.getAttribute("definition_ref");
				r = definition(ref);
				result("extend_definition", elements.get(ref), result).setAttribute("definition_ref", ref);
				break;
			}
			default:
				continue;
			}
			results.add(negateAndRecord(child, r, (Element) result.getLastChild()));
		}
		String operator = attr(criteria, "operator", "AND");
		result.setAttribute("operator", operator);
		return OvalLogic.combine(operator, results);
	}

	/** Negates a criteria, criterion or extended definition result as asked, and records it on the result element. */
	private static String negateAndRecord(Element source, String r, Element result) {
		Element target = "definition".equals(result.getLocalName()) ? (Element) result.getLastChild() : result;
		boolean negate = "true".equals(source.getAttribute("negate")) || "1".equals(source.getAttribute("negate"));
		String negated = OvalLogic.negate(r, negate);
		if (negate) {
			target.setAttribute("negate", "true");
		}
		if (source.hasAttribute("applicability_check")) {
			target.setAttribute("applicability_check", source.getAttribute("applicability_check"));
		}
		target.setAttribute("result", negated);
		return negated;
	}

	/** A results element for an OVAL element, with its version and this variable instance. */
	private Element result(String name, Element source) {
		Element e = out.createElementNS(XmlNamespaces.OVAL_RESULTS, name);
		e.setAttribute("version", source == null ? "0" : attr(source, "version", "0"));
		e.setAttribute("variable_instance", String.valueOf(instance));
		return e;
	}

	private Element result(String name, Element source, Element parent) {
		return (Element) parent.appendChild(result(name, source));
	}

	/** The result of a test; a test type that is not collected is "not evaluated". */
	public String test(String id) {
		Element done = tests.get(id);
		if (done != null) {
			return done.getAttribute("result");
		}
		Element test = elements.get(id);
		Element result = result("test", test);
		result.setAttribute("test_id", id);
		Map<String, List<String>> saved = used;
		used = new LinkedHashMap<>();
		String r;
		try {
			if (test == null) {
				throw new OvalException("no such test");
			}
			result.setAttribute("check_existence", attr(test, "check_existence", "at_least_one_exists"));
			result.setAttribute("check", attr(test, "check", "all"));
			result.setAttribute("state_operator", attr(test, "state_operator", "AND"));
			r = OvalProbes.supports(test) ? evaluate(test, result) : OvalLogic.NOT_EVALUATED;
		} catch (RuntimeException e) {
			log.warn("OVAL -- test " + id + ": " + e.getMessage());
			r = OvalLogic.ERROR;
		}
		for (Map.Entry<String, List<String>> variable : used.entrySet()) {
			for (String value : variable.getValue()) {
				Element tested = (Element) result.appendChild(out.createElementNS(XmlNamespaces.OVAL_RESULTS, "tested_variable"));
				tested.setAttribute("variable_id", variable.getKey());
				tested.setTextContent(value);
			}
		}
		used = saved;
		result.setAttribute("result", r);
		tests.put(id, result);
		return r;
	}

	private String evaluate(Element test, Element result) {
		Element object = child(test, "object");
		if (object == null) {
			throw new OvalException("the test has no object");
		}
		List<OvalProbes.Item> found = collect(object.getAttribute("object_ref"));
		String existence = OvalLogic.existence(attr(test, "check_existence", "at_least_one_exists"), found.size(), false);
		List<Element> states = children(test, "state");
		boolean check = !states.isEmpty() && OvalLogic.TRUE.equals(existence) && !found.isEmpty();
		List<String> results = new ArrayList<>();
		for (OvalProbes.Item item : found) {
			String r = OvalLogic.NOT_EVALUATED;
			if (check) {
				List<String> stateResults = new ArrayList<>();
				for (Element state : states) {
					stateResults.add(state(state.getAttribute("state_ref"), item));
				}
				r = OvalLogic.combine(attr(test, "state_operator", "AND"), stateResults);
				results.add(r);
			}
			Element tested = (Element) result.appendChild(out.createElementNS(XmlNamespaces.OVAL_RESULTS, "tested_item"));
			tested.setAttribute("item_id", String.valueOf(item.id));
			tested.setAttribute("result", r);
		}
		return check ? OvalLogic.combine(attr(test, "check", "all"), results) : existence;
	}

	/** The items of an object, collected once, without those its filters take out. */
	List<OvalProbes.Item> collect(String id) {
		List<OvalProbes.Item> done = items.get(id);
		Element collected = objects.get(id);
		if (done != null) {
			for (Element value : children(collected, "variable_value")) {
				used.computeIfAbsent(value.getAttribute("variable_id"), k -> new ArrayList<>()).add(value.getTextContent());
			}
			return done;
		}
		Element object = elements.get(id);
		if (object == null) {
			throw new OvalException("object " + id + " does not exist");
		}
		collected = out.createElementNS(XmlNamespaces.OVAL_SC, "object");
		collected.setAttribute("id", id);
		collected.setAttribute("version", attr(object, "version", "0"));
		collected.setAttribute("variable_instance", String.valueOf(instance));
		objects.put(id, collected);
		Map<String, List<String>> saved = used;
		used = new LinkedHashMap<>();
		try {
			List<OvalProbes.Item> found = OvalProbes.collect(object, this);
			for (Element filter : children(object, "filter")) {
				boolean include = "include".equals(filter.getAttribute("action"));
				String state = filter.getTextContent().trim();
				found.removeIf(item -> OvalLogic.TRUE.equals(state(state, item)) != include);
			}
			for (Map.Entry<String, List<String>> variable : used.entrySet()) {
				for (String value : variable.getValue()) {
					Element e = (Element) collected.appendChild(out.createElementNS(XmlNamespaces.OVAL_SC, "variable_value"));
					e.setAttribute("variable_id", variable.getKey());
					e.setTextContent(value);
				}
			}
			for (OvalProbes.Item item : found) {
				allItems.add(item);
				item.id = allItems.size();
				((Element) collected.appendChild(out.createElementNS(XmlNamespaces.OVAL_SC, "reference"))).setAttribute("item_ref", String.valueOf(item.id));
			}
			collected.setAttribute("flag", found.isEmpty() ? "does not exist" : "complete");
			items.put(id, found);
			return found;
		} catch (RuntimeException e) {
			collected.setAttribute("flag", "error");
			throw e;
		} finally {
			saved.putAll(used);
			used = saved;
		}
	}

	/** Whether an item satisfies a state: each entity of the state against the item's entities of that name. */
	String state(String id, OvalProbes.Item item) {
		Element state = elements.get(id);
		if (state == null) {
			throw new OvalException("state " + id + " does not exist");
		}
		List<String> results = new ArrayList<>();
		for (Element entity : children(state, null)) {
			if (XmlNamespaces.OVAL_DEFINITIONS.equals(entity.getNamespaceURI()) || "signature".equals(entity.getLocalName())) {
				continue;
			}
			List<String> actual = item.values(entity.getLocalName());
			List<String> entityResults = new ArrayList<>();
			for (String value : actual) {
				entityResults.add(compare(entity, value, "all"));
			}
			// an entity the item does not have cannot be compared
			results.add(actual.isEmpty() ? OvalLogic.ERROR : OvalLogic.combine(attr(entity, "entity_check", "all"), entityResults));
		}
		return OvalLogic.combine(attr(state, "operator", "AND"), results);
	}

	/** Compares a value with an entity's value or values (its variable's, combined by var_check). */
	private String compare(Element entity, String actual, String varCheck) {
		String operation = attr(entity, "operation", "equals");
		String datatype = attr(entity, "datatype", "string");
		List<String> results = new ArrayList<>();
		for (String expected : values(entity)) {
			results.add(operations.evaluate(actual, expected, operation, datatype).toString());
		}
		return entity.hasAttribute("var_ref") ? OvalLogic.combine(attr(entity, "var_check", varCheck), results) : results.get(0);
	}

	/** Whether a collected value matches an object entity; a variable's values count as alternatives unless var_check says otherwise. */
	boolean matches(Element entity, String actual) {
		return OvalLogic.TRUE.equals(compare(entity, actual, "at least one"));
	}

	/** The values of an entity: its variable's, or its text. */
	List<String> values(Element entity) {
		String ref = entity.getAttribute("var_ref");
		return ref.isEmpty() ? Collections.singletonList(entity.getTextContent()) : variable(ref);
	}

	/** The values of a constant, external or local (literal or variable component) variable. */
	List<String> variable(String id) {
		List<String> values = variables.get(id);
		if (values == null) {
			Element variable = elements.get(id);
			if (variable == null) {
				throw new OvalException("variable " + id + " does not exist");
			}
			switch (variable.getLocalName()) {
			case "constant_variable":
				values = new ArrayList<>();
				for (Element value : children(variable, "value")) {
					values.add(value.getTextContent());
				}
				break;
			case "external_variable":
				values = externals.get(id);
				if (values == null) {
					throw new OvalException("external variable " + id + " has no value");
				}
				break;
			case "local_variable":
				values = component(variable);
				break;
			default:
				throw new OvalException(variable.getLocalName() + " " + id + " is not supported");
			}
			variables.put(id, values);
		}
		used.put(id, values);
		return values;
	}

	private List<String> component(Element variable) {
		for (Element c : children(variable, null)) {
			switch (c.getLocalName()) {
			case "literal_component":
				return Collections.singletonList(c.getTextContent());
			case "variable_component":
				return variable(c.getAttribute("var_ref"));
			case "notes":
			case "signature":
				continue;
			default:
				throw new OvalException(c.getLocalName() + " of " + variable.getAttribute("id") + " is not supported");
			}
		}
		throw new OvalException("local variable " + variable.getAttribute("id") + " has no component");
	}

	/** Element children with the local name (any, for null); none for a null parent. */
	static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	static Element child(Element parent, String localName) {
		List<Element> list = children(parent, localName);
		return list.isEmpty() ? null : list.get(0);
	}

	static String attr(Element e, String name, String defaultValue) {
		String value = e.getAttribute(name);
		return value.isEmpty() ? defaultValue : value;
	}
}
