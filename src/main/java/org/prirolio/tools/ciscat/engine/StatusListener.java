package org.prirolio.tools.ciscat.engine;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.listener.ComponentValue;

/**
 * Writes the outcome of each evaluated OVAL definition to the log.
 */
public class StatusListener implements ComponentValue {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.status");

	@Override
	public void definitionEvaluated(String definitionId, String title, String result) {
		log.info("Definition " + definitionId + " (" + title + ") -- " + result);
	}
}
