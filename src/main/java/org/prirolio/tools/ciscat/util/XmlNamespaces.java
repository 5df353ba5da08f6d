/*
 * Names the namespace URIs of the SCAP content the program handles and maps most of them to the
 * prefixes used when saving XMLBeans documents. The nested Context turns a flat list of prefix and
 * URI pairs into a NamespaceContext, the kind XPathUtilities takes, with the XML Schema namespace
 * always bound to "xs".
 */
package org.prirolio.tools.ciscat.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * The namespaces of the content the program reads and writes, and the prefixes it saves them with.
 */
public final class XmlNamespaces {
	public static final String XCCDF11 = "http://checklists.nist.gov/xccdf/1.1";
	public static final String XCCDF12 = "http://checklists.nist.gov/xccdf/1.2";
	public static final String OVAL_COMMON = "http://oval.mitre.org/XMLSchema/oval-common-5";
	public static final String OVAL_DEFINITIONS = "http://oval.mitre.org/XMLSchema/oval-definitions-5";
	public static final String OVAL_RESULTS = "http://oval.mitre.org/XMLSchema/oval-results-5";
	public static final String OVAL_SC = "http://oval.mitre.org/XMLSchema/oval-system-characteristics-5";
	public static final String CPE_DICTIONARY = "http://cpe.mitre.org/dictionary/2.0";
	public static final String SCAP_SOURCE = "http://scap.nist.gov/schema/scap/source/1.2";
	public static final String OCIL = "http://scap.nist.gov/schema/ocil/2.0";
	public static final String XLINK = "http://www.w3.org/1999/xlink";
	public static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;

	/** Namespace URI to prefix, for saving XMLBeans documents. */
	public static final Map<String, String> suggestedPrefixes = new HashMap<>();

	static {
		// XSD has no entry in this map; the XML Schema prefix is bound only by Context.
		suggestedPrefixes.put(XCCDF11, "cdf11");
		suggestedPrefixes.put(XCCDF12, "xccdf");
		suggestedPrefixes.put(OVAL_COMMON, "oval");
		suggestedPrefixes.put(OVAL_DEFINITIONS, "oval-def");
		suggestedPrefixes.put(OVAL_RESULTS, "oval-res");
		suggestedPrefixes.put(OVAL_SC, "oval-sc");
		suggestedPrefixes.put(CPE_DICTIONARY, "cpe-dict");
		suggestedPrefixes.put(SCAP_SOURCE, "ds");
		suggestedPrefixes.put(OCIL, "ocil");
		suggestedPrefixes.put(XLINK, "xlink");
	}

	private XmlNamespaces() {
	}

	/** A namespace context built from prefix and URI pairs; "xs" is always bound. */
	public static class Context implements NamespaceContext {
		private final Map<String, String> uris = new HashMap<>();

		public Context(String... prefixUriPairs) {
			// "xs" goes in first, so a pair that names "xs" itself replaces this binding.
			uris.put("xs", XSD);
			// Arguments are read two at a time, and an odd last argument has no URI and is
			// dropped, so ("a", uriA, "b") binds only "a".
			for (int i = 0; i + 1 < prefixUriPairs.length; i += 2) {
				uris.put(prefixUriPairs[i], prefixUriPairs[i + 1]);
			}
		}

		@Override
		public String getNamespaceURI(String prefix) {
			// A prefix with no binding yields the no-namespace URI rather than null.
			return uris.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
		}

		@Override
		public String getPrefix(String namespaceURI) {
			// HashMap order is unspecified, so when two prefixes share a URI either one may be
			// returned.
			for (Map.Entry<String, String> e : uris.entrySet()) {
				if (e.getValue().equals(namespaceURI)) {
					return e.getKey();
				}
			}
			return null;
		}

		@Override
		public Iterator<String> getPrefixes(String namespaceURI) {
			String prefix = getPrefix(namespaceURI);
			// The iterator holds at most one prefix, the one getPrefix finds.
			return Arrays.asList(prefix == null ? new String[0] : new String[] { prefix }).iterator();
		}
	}
}
