package org.prirolio.tools.ciscat.impl.oval;

import org.prirolio.tools.ciscat.util.XmlNamespaces;

/**
 * Prefixes for OVAL definitions: oval (definitions) and oval-common.
 */
public class OvalNamespaceContext extends XmlNamespaces.Context {
	public OvalNamespaceContext() {
		super("oval", XmlNamespaces.OVAL_DEFINITIONS, "oval-common", XmlNamespaces.OVAL_COMMON);
	}
}
