/*
 * Records every diagnostic of a transformation as its message with location, in the order
 * reported; warnings and errors let the transformation go on.
 */
package org.prirolio.tools.ciscat;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Keeps the warnings and errors of a transformation; a fatal error still ends it.
 */
public class XsltErrorCollector implements ErrorListener {
	/**
	 * getMessages returns this list itself, so callers see later additions.
	 */
	private final List<String> messages = new ArrayList<>();

	public List<String> getMessages() {
		return messages;
	}

	@Override
	public void warning(TransformerException e) {
		messages.add(e.getMessageAndLocation());
	}

	@Override
	public void error(TransformerException e) {
		messages.add(e.getMessageAndLocation());
	}

	@Override
	public void fatalError(TransformerException e) throws TransformerException {
		messages.add(e.getMessageAndLocation());
		// Rethrowing makes the processor stop, with the message still kept for the caller.
		throw e;
	}
}
