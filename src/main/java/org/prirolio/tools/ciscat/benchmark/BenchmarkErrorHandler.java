package org.prirolio.tools.ciscat.benchmark;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Fails the parse of a benchmark file on any schema error, so that the factory skips the file.
 */
public class BenchmarkErrorHandler implements ErrorHandler {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.fact");
	private final BenchmarkFactory factory;

	public BenchmarkErrorHandler(BenchmarkFactory factory) {
		this.factory = factory;
	}

	@Override
	public void warning(SAXParseException e) {
		log.warn(factory.getClass().getSimpleName() + " -- schema warning at line " + e.getLineNumber() + ": " + e.getMessage());
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		throw e;
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		throw e;
	}
}
