package org.prirolio.tools.ciscat.listener;

import java.util.EventListener;

/**
 * Told the outcome of each OVAL definition as the engine evaluates it.
 */
public interface ComponentValue extends EventListener {

	void definitionEvaluated(String definitionId, String title, String result);
}
