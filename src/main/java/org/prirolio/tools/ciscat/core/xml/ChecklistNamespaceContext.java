package org.prirolio.tools.ciscat.core.xml;

import org.prirolio.tools.ciscat.impl.scap11.EclNamespaceContext;
import org.prirolio.tools.ciscat.util.XmlNamespaces;

/**
 * Prefixes for legacy benchmarks and their results: xccdf (1.1) and ecl.
 */
public class ChecklistNamespaceContext extends XmlNamespaces.Context {
	public ChecklistNamespaceContext() {
		super("xccdf", XmlNamespaces.XCCDF11, "ecl", EclNamespaceContext.ECL);
	}
}
