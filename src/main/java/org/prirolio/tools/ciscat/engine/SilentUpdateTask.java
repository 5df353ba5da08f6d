/*
 * Reports each step of a definitions update only through the "update" logger at info level.
 */
package org.prirolio.tools.ciscat.engine;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.api.UpdateTask;

/**
 * Writes the progress of a vulnerability definitions update to the log only.
 */
public class SilentUpdateTask implements UpdateTask {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.update");

	@Override
	public void updateStarted(int count) {
		log.info("Update -- " + count + " file(s) to download");
	}

	@Override
	public void itemUpdated(int number, String item) {
		// For example, itemUpdated(2, "x") logs "Update -- #2 x".
		log.info("Update -- #" + number + " " + item);
	}

	@Override
	public void updateFinished(String message) {
		log.info("Update -- " + message);
	}
}
