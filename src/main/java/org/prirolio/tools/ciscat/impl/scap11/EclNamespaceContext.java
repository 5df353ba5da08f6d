package org.prirolio.tools.ciscat.impl.scap11;

import org.prirolio.tools.ciscat.util.XmlNamespaces;

/**
 * Prefixes for legacy ECL benchmarks: xccdf (1.1) and ecl, the project's own check language.
 */
public class EclNamespaceContext extends XmlNamespaces.Context {
	public static final String ECL = "http://prirolio.org/ciscat/ecl";

	public EclNamespaceContext() {
		super("xccdf", XmlNamespaces.XCCDF11, "ecl", ECL);
	}
}
