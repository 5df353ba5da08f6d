/*
 * Sends a transformer's diagnostics to the logger named for the util package. Warnings and
 * recoverable errors are logged at warn level and processing goes on. A fatal error is logged at
 * error level and rethrown, which ends the transformation.
 */
package org.prirolio.tools.ciscat.impl;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the warnings and errors of a transformation; a fatal error ends it.
 */
public class XsltErrorListener implements ErrorListener {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.util");

	@Override
	public void warning(TransformerException e) {
		log.warn("XSLT warning: " + e.getMessageAndLocation());
	}

	@Override
	public void error(TransformerException e) {
		log.warn("XSLT error: " + e.getMessageAndLocation());
	}

	@Override
	public void fatalError(TransformerException e) throws TransformerException {
		log.error("XSLT fatal error: " + e.getMessageAndLocation());
		throw e;
	}
}
