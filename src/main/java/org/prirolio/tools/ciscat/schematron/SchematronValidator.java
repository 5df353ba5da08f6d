package org.prirolio.tools.ciscat.schematron;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.prirolio.tools.ciscat.util.XPathUtilities;
import org.prirolio.tools.ciscat.util.XmlNamespaces;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The rules a content document must follow beyond its schema: every reference inside it points at
 * something it declares. Data streams must point at existing components, profiles at existing
 * rules, groups and values, and OVAL criteria at existing tests and definitions.
 */
public class SchematronValidator {
	private static final XmlNamespaces.Context NS = new XmlNamespaces.Context("ds", XmlNamespaces.SCAP_SOURCE,
			"xlink", XmlNamespaces.XLINK, "x11", XmlNamespaces.XCCDF11, "x12", XmlNamespaces.XCCDF12, "oval-def", XmlNamespaces.OVAL_DEFINITIONS);

	/** One message per broken reference; empty when there is none. */
	public ArrayList validate(Document document) {
		ArrayList errors = new ArrayList();
		check(document, errors, "component-ref", "//ds:component/@id", "//ds:component-ref/@xlink:href", "#");
		for (String x : new String[] { "x11", "x12" }) {
			String items = "//" + x + ":Rule/@id | //" + x + ":Group/@id | //" + x + ":Value/@id";
			check(document, errors, "Profile", items, "//" + x + ":Profile/" + x + ":select/@idref", "");
			check(document, errors, "Profile", items, "//" + x + ":Profile/" + x + ":set-value/@idref", "");
		}
		check(document, errors, "criterion", "//oval-def:tests/*/@id", "//oval-def:criterion/@test_ref", "");
		check(document, errors, "extend_definition", "//oval-def:definition/@id", "//oval-def:extend_definition/@definition_ref", "");
		return errors;
	}

	/** Each reference (without the prefix) must be among the declared ids. */
	private static void check(Document document, ArrayList errors, String what, String declared, String references, String prefix) {
		Set<String> ids = new HashSet<>();
		NodeList nodes = XPathUtilities.selectNodes(document, declared, NS);
		for (int i = 0; i < nodes.getLength(); i++) {
			ids.add(nodes.item(i).getNodeValue());
		}
		nodes = XPathUtilities.selectNodes(document, references, NS);
		for (int i = 0; i < nodes.getLength(); i++) {
			String ref = nodes.item(i).getNodeValue();
			if (ref.startsWith(prefix) && !ids.contains(ref.substring(prefix.length()))) {
				Element owner = ((org.w3c.dom.Attr) nodes.item(i)).getOwnerElement();
				errors.add(what + " reference '" + ref + "' in <" + owner.getLocalName() + "> does not resolve");
			}
		}
	}
}
