package org.prirolio.tools.ciscat.scap.checklist;

import org.prirolio.tools.ciscat.util.XmlNamespaces;

/**
 * Prefixes for XCCDF 1.1 benchmarks: xccdf, cpe-dict, oval-def.
 */
public class XccdfNamespaceContext extends XmlNamespaces.Context {
	public XccdfNamespaceContext() {
		super("xccdf", XmlNamespaces.XCCDF11, "cpe-dict", XmlNamespaces.CPE_DICTIONARY, "oval-def", XmlNamespaces.OVAL_DEFINITIONS);
	}
}
