package org.prirolio.tools.ciscat.cli;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.listener.ChecklistListener;

/**
 * Writes the score of each evaluated checklist to the log.
 */
public class ScoreListener implements ChecklistListener {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.score");

	@Override
	public void checklistScored(String title, String score) {
		log.info("Score of '" + title + "' -- " + score);
	}
}
