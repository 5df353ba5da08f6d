package org.prirolio.tools.ciscat.listener;

import java.util.Date;
import java.util.EventListener;

/**
 * Progress of a run: the number of selected rules, each step as it starts, its outcome text, its
 * start and end times, and the times of the whole checklist.
 */
public interface ResultReporter extends EventListener {

	void reset();

	void setRuleCount(int count);

	/** A step begins; number is its 1-based position, or -1 for a step outside the rules. */
	void setProgress(int number, String text);

	/** The outcome of the current step. */
	void setStatus(String text);

	/** Start and end of the current step. */
	void setTimes(Date start, Date end);

	/** Start and end of the whole checklist. */
	void setElapsedTime(Date start, Date end);
}
