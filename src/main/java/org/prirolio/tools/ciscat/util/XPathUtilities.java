/*
 * Evaluates XPath expressions against DOM nodes with Saxon's XPath factory, returning a single
 * node, a node list or a string. Each public method passes its result type to evaluate().
 * evaluate() builds an XPath for the call, binds the caller's namespace context, and returns null
 * after logging when the expression fails.
 */
package org.prirolio.tools.ciscat.util;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.xpath.XPathFactoryImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath 2.0 over DOM nodes, through Saxon. A failing expression is logged and gives null.
 */
public final class XPathUtilities {

	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.util");

	private static final XPathFactoryImpl FACTORY = new XPathFactoryImpl();

	private XPathUtilities() {
	}

	private static Object evaluate(Node node, String expression, NamespaceContext namespaces, QName type) {
		// A new XPath per call keeps the namespace context set on it from carrying over into other
		// calls.
		XPath xpath = FACTORY.newXPath();
		xpath.setNamespaceContext(namespaces);
		try {
			return xpath.evaluate(expression, node, type);
		} catch (XPathExpressionException e) {
			log.warn("XPathUtilities -- Error evaluating '" + expression + "'", e);
			return null;
		}
	}

	/** The first node selected, or null. */
	public static Node selectNode(Node node, String expression, NamespaceContext namespaces) {
		return (Node) evaluate(node, expression, namespaces, XPathConstants.NODE);
	}

	/**
	 * Null here means the expression failed; a valid expression that matches nothing gives an
	 * empty list.
	 */
	public static NodeList selectNodes(Node node, String expression, NamespaceContext namespaces) {
		return (NodeList) evaluate(node, expression, namespaces, XPathConstants.NODESET);
	}

	public static String selectString(Node node, String expression, NamespaceContext namespaces) {
		return (String) evaluate(node, expression, namespaces, XPathConstants.STRING);
	}
}
