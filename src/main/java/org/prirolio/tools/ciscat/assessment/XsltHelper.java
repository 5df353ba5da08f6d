package org.prirolio.tools.ciscat.assessment;

import org.w3c.dom.Document;

/**
 * Runs the stylesheets of a legacy benchmark run.
 */
public class XsltHelper {
	public Document transform(Document document, String stylesheet) {
		throw new UnsupportedOperationException("issue 5");
	}

}
