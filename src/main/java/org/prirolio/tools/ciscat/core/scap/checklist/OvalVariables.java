package org.prirolio.tools.ciscat.core.scap.checklist;

import org.w3c.dom.Document;

/**
 * An OVAL variables document, whose values feed the external variables of the definitions.
 */
public class OvalVariables {
	private final Document document;

	public OvalVariables(Document document) {
		this.document = document;
	}

	public void apply() {
		throw new UnsupportedOperationException("issue 3");
	}

}
