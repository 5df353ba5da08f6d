package org.prirolio.tools.ciscat.cli;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.listener.FailureHandler;

/**
 * Writes to the log that a checklist's platform does not apply to the target.
 */
public class ResultListener implements FailureHandler {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.score");

	@Override
	public void handle() {
		log.warn("The checklist's platform does not apply to this target");
	}
}
