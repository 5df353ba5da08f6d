/*
 * Implements ResultReporter by sending each progress event to the "progress" logger at info level,
 * so nothing is printed to the console.
 */
package org.prirolio.tools.ciscat.engine;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.listener.ResultReporter;

/**
 * Keeps a run's progress off the console, writing it to the log only.
 */
public class QuietReporter implements ResultReporter {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.progress");

	@Override
	public void reset() {
		log.info("Progress -- new run");
	}

	@Override
	public void setRuleCount(int count) {
		log.info("Progress -- " + count + " selected");
	}

	@Override
	public void setProgress(int number, String text) {
		// Positive rule numbers are prefixed as "#n ": setProgress(3, "x") logs "Progress -- #3
		// x", while a number of 0 logs only the text.
		log.info("Progress -- " + (number > 0 ? "#" + number + " " : "") + text);
	}

	@Override
	public void setStatus(String text) {
		log.info("Progress -- " + text);
	}

	@Override
	public void setTimes(Date start, Date end) {
		// The duration is the difference of the two dates in milliseconds; both dates must be
		// non-null.
		log.info("Progress -- took " + (end.getTime() - start.getTime()) + " ms");
	}

	@Override
	public void setElapsedTime(Date start, Date end) {
		log.info("Progress -- run took " + (end.getTime() - start.getTime()) + " ms");
	}
}
