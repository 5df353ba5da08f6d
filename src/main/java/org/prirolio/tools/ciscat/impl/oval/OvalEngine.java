/*
 * Holds the registered OVAL content and the evaluations made on it, and writes them out as one
 * OVAL results document. register copies each definitions document and indexes its definitions,
 * tests, objects, states and variables by id. Each evaluation call goes through interpreter, which
 * picks or creates an OvalInterpreter for the merged external values; those interpreters share the
 * element index, the item list and the output document. buildResults gathers the copies and every
 * interpreter's results; reset drops results and items, and clear drops registrations too.
 */
package org.prirolio.tools.ciscat.impl.oval;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.prirolio.tools.ciscat.listener.ComponentValue;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.XmlNamespaces;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The state of the OVAL interpreter: the registered definitions documents (copied into plain DOM
 * documents) and their elements by id, the external variable values of an OVAL variables file,
 * one interpreter per set of external values (a variable instance), the items collected; and the
 * OVAL results document built from them.
 */
public final class OvalEngine {
	/**
	 * Section order fixes both the indexing order in register and the order of the sections in the
	 * results document.
	 */
	private static final String[] SECTIONS = { "definitions", "tests", "objects", "states", "variables" };
	/**
	 * Each of these directives is written with reported set to true, so all result kinds appear.
	 */
	private static final String[] DIRECTIVES = { "definition_true", "definition_false", "definition_unknown",
			"definition_error", "definition_not_evaluated", "definition_not_applicable" };

	private final List<Document> documents = new ArrayList<>();
	/**
	 * One index across all registered documents; a later document with the same id replaces the
	 * earlier entry.
	 */
	private final Map<String, Element> elements = new HashMap<>();
	/**
	 * Only definitions registered with a non-null handler have an entry here.
	 */
	private final Map<String, ComponentValue> handlers = new HashMap<>();
	private Map<String, List<String>> fileVariables = new HashMap<>();
	/**
	 * Keyed by the full variable map, so equal values reuse the same interpreter and its cached
	 * results; insertion order is the order in which results are written.
	 */
	private final Map<Map<String, List<String>>, OvalInterpreter> runs = new LinkedHashMap<>();
	/**
	 * Shared by all interpreters; an item's id is its position after being added, so ids restart
	 * at 1 after reset.
	 */
	private final List<OvalProbes.Item> items = new ArrayList<>();
	/**
	 * Document in which interpreters create their result elements; buildResults copies them out.
	 */
	private Document out = XmlUtilities.getInstance().createDocument();
	/**
	 * Becomes the timestamp in each generator element.
	 */
	private Date started = new Date();

	public void register(Node definitions, ComponentValue handler) {
		// Accepts a whole document or just its root element; the deep import leaves the caller's
		// DOM separate from the index.
		Element root = definitions instanceof Document ? ((Document) definitions).getDocumentElement() : (Element) definitions;
		Document copy = XmlUtilities.getInstance().createDocument();
		copy.appendChild(copy.importNode(root, true));
		documents.add(copy);
		for (String section : SECTIONS) {
			for (Element e : OvalInterpreter.children(OvalInterpreter.child(copy.getDocumentElement(), section), null)) {
				elements.put(e.getAttribute("id"), e);
				if (section.equals("definitions") && handler != null) {
					handlers.put(e.getAttribute("id"), handler);
				}
			}
		}
	}

	public void setFileVariables(Map<String, List<String>> values) {
		fileVariables = new HashMap<>(values);
	}

	public void setStarted(Date started) {
		this.started = started;
	}

	public boolean hasDefinition(String id) {
		Element e = elements.get(id);
		// Checks the local name, so the id of a registered test or object answers false.
		return e != null && "definition".equals(e.getLocalName());
	}

	/** The definition's metadata title, or its id. */
	public String getTitle(String id) {
		// child returns null for a null parent, so an unknown id, or a definition without a
		// metadata title, gives back the id.
		Element title = OvalInterpreter.child(OvalInterpreter.child(elements.get(id), "metadata"), "title");
		return title == null ? id : title.getTextContent().trim();
	}

	/** Evaluates a definition and tells its document's handler the result the first time. */
	public String evaluateDefinition(String id, Map<String, String> externals) {
		OvalInterpreter in = interpreter(externals);
		// Taken before evaluating, so the handler hears a definition once per interpreter; the
		// same definition under different external values uses a new interpreter and is reported
		// again.
		boolean known = in.isEvaluated(id);
		String result = in.definition(id);
		ComponentValue handler = handlers.get(id);
		if (!known && handler != null) {
			handler.definitionEvaluated(id, getTitle(id), result);
		}
		return result;
	}

	public String evaluateTest(String id, Map<String, String> externals) {
		return interpreter(externals).test(id);
	}

	public void collectObject(String id, Map<String, String> externals) {
		try {
			interpreter(externals).collect(id);
		} catch (OvalInterpreter.OvalException e) {
			// recorded with the error flag
		}
	}

	/** The interpreter for the file's external values overridden by the given ones. */
	private OvalInterpreter interpreter(Map<String, String> externals) {
		// File values are overlaid by the given ones, each wrapped as a one-value list: file
		// {v1:[a]} with externals {v1:b, v2:c} gives {v1:[b], v2:[c]}. The first interpreter gets
		// instance 1, the next 2.
		Map<String, List<String>> values = new HashMap<>(fileVariables);
		if (externals != null) {
			externals.forEach((id, value) -> values.put(id, List.of(value)));
		}
		return runs.computeIfAbsent(values, v -> new OvalInterpreter(runs.size() + 1, elements, v, items, out));
	}

	/** Forgets results and collected items. */
	public void reset() {
		runs.clear();
		items.clear();
		// A new output document; elements made in the old one are no longer referenced once runs
		// is emptied.
		out = XmlUtilities.getInstance().createDocument();
	}

	/** Forgets everything registered as well. */
	public void clear() {
		reset();
		documents.clear();
		elements.clear();
		handlers.clear();
		fileVariables = new HashMap<>();
	}

	/**
	 * The OVAL results document: generator, directives, the registered definitions, and one system
	 * with the definition and test results and the system characteristics (system info, collected
	 * objects, items).
	 */
	public Document buildResults() {
		Document doc = XmlUtilities.getInstance().createDocument();
		Element root = (Element) doc.appendChild(doc.createElementNS(XmlNamespaces.OVAL_RESULTS, "oval_results"));
		generator(root);
		Element directives = add(root, XmlNamespaces.OVAL_RESULTS, "directives");
		for (String directive : DIRECTIVES) {
			add(directives, XmlNamespaces.OVAL_RESULTS, directive).setAttribute("reported", "true");
		}
		Element definitions = add(root, XmlNamespaces.OVAL_DEFINITIONS, "oval_definitions");
		generator(definitions);
		for (String section : SECTIONS) {
			List<Element> list = new ArrayList<>();
			// When several documents hold the same id, only the first one's element is written.
			Set<String> seen = new HashSet<>();
			for (Document d : documents) {
				for (Element e : OvalInterpreter.children(OvalInterpreter.child(d.getDocumentElement(), section), null)) {
					if (seen.add(e.getAttribute("id"))) {
						list.add(e);
					}
				}
			}
			section(definitions, XmlNamespaces.OVAL_DEFINITIONS, section, list);
		}
		Element system = add(add(root, XmlNamespaces.OVAL_RESULTS, "results"), XmlNamespaces.OVAL_RESULTS, "system");
		List<Element> definitionResults = new ArrayList<>(), testResults = new ArrayList<>(), objects = new ArrayList<>();
		// Results of every interpreter are merged in creation order, each keeping its own
		// variable_instance.
		for (OvalInterpreter in : runs.values()) {
			definitionResults.addAll(in.definitions.values());
			testResults.addAll(in.tests.values());
			objects.addAll(in.objects.values());
		}
		section(system, XmlNamespaces.OVAL_RESULTS, "definitions", definitionResults);
		section(system, XmlNamespaces.OVAL_RESULTS, "tests", testResults);
		Element sc = add(system, XmlNamespaces.OVAL_SC, "oval_system_characteristics");
		generator(sc);
		Element info = add(sc, XmlNamespaces.OVAL_SC, "system_info");
		// Entries of the probe output fill os_name, os_version, architecture and primary_host_name
		// in order; fields past the end of a shorter list are left empty.
		List<String> uname = OvalProbes.run("uname -s; uname -r; uname -m; uname -n");
		String[] names = { "os_name", "os_version", "architecture", "primary_host_name" };
		for (int i = 0; i < names.length; i++) {
			add(info, XmlNamespaces.OVAL_SC, names[i]).setTextContent(i < uname.size() ? uname.get(i) : "");
		}
		add(info, XmlNamespaces.OVAL_SC, "interfaces");
		section(sc, XmlNamespaces.OVAL_SC, "collected_objects", objects);
		// system_data is omitted when no item was collected; each field pair becomes a child name
		// with its text.
		if (!items.isEmpty()) {
			Element data = add(sc, XmlNamespaces.OVAL_SC, "system_data");
			for (OvalProbes.Item item : items) {
				Element e = add(data, item.namespace, item.type);
				e.setAttribute("id", String.valueOf(item.id));
				e.setAttribute("status", "exists");
				for (String[] field : item.fields) {
					add(e, item.namespace, field[0]).setTextContent(field[1]);
				}
			}
		}
		return doc;
	}

	private void generator(Element parent) {
		// Created in the parent's own namespace, so results, definitions and system
		// characteristics each get their own generator.
		Element generator = add(parent, parent.getNamespaceURI(), "generator");
		CiscatUtilities util = CiscatUtilities.getInstance();
		add(generator, XmlNamespaces.OVAL_COMMON, "oval:product_name").setTextContent(util.getMessage("Application"));
		add(generator, XmlNamespaces.OVAL_COMMON, "oval:product_version").setTextContent(util.getMessage("application.version"));
		add(generator, XmlNamespaces.OVAL_COMMON, "oval:schema_version").setTextContent("5.11.2");
		add(generator, XmlNamespaces.OVAL_COMMON, "oval:timestamp").setTextContent(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(started));
	}

	/** A section element holding copies of the elements; none when there are none. */
	private static void section(Element parent, String ns, String name, Collection<Element> content) {
		if (!content.isEmpty()) {
			Element section = add(parent, ns, name);
			for (Element e : content) {
				// importNode copies each element into the target document, leaving the source
				// documents as they were.
				section.appendChild(section.getOwnerDocument().importNode(e, true));
			}
		}
	}

	private static Element add(Element parent, String ns, String name) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(ns, name));
	}
}
