package org.prirolio.tools.ciscat.impl.scap12;

import org.prirolio.tools.ciscat.util.XmlNamespaces;

/**
 * Prefixes for SCAP 1.2 content: xccdf (1.2), ds, oval, oval-def, cpe-dict, xlink.
 */
public class NamespaceContext extends XmlNamespaces.Context {
	public NamespaceContext() {
		super("xccdf", XmlNamespaces.XCCDF12, "ds", XmlNamespaces.SCAP_SOURCE, "oval", XmlNamespaces.OVAL_COMMON,
				"oval-def", XmlNamespaces.OVAL_DEFINITIONS, "cpe-dict", XmlNamespaces.CPE_DICTIONARY, "xlink", XmlNamespaces.XLINK);
	}
}
