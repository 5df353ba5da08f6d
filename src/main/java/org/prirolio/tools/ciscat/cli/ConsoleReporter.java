/*
 * Builds console lines from progress callbacks. setRuleCount gives the total, setProgress starts a
 * pending line and clears the status, setStatus records the outcome, and setTimes prints the line
 * and clears it. reset clears all three.
 */
package org.prirolio.tools.ciscat.cli;

import java.io.PrintStream;
import java.util.Date;

import org.prirolio.tools.ciscat.listener.ChecklistListener;
import org.prirolio.tools.ciscat.listener.ResultReporter;

/**
 * Prints a run's progress on the console, one line per step: its number among the selected items,
 * its text, its outcome and its time, e.g. "Rule 3/12  Ensure X is set ...... Pass (0.01s)".
 */
public class ConsoleReporter implements ResultReporter, ChecklistListener {
	protected final PrintStream out;
	private final String itemName;
	private int count;
	private String line;
	private String status;

	public ConsoleReporter(PrintStream out) {
		this(out, "Rule");
	}

	public ConsoleReporter(PrintStream out, String itemName) {
		this.out = out;
		this.itemName = itemName;
	}

	@Override
	public void reset() {
		count = 0;
		line = null;
		status = null;
	}

	@Override
	public void setRuleCount(int count) {
		this.count = count;
	}

	@Override
	public void setProgress(int number, String text) {
		// A number of 0 or less prints the text without a counter.
		line = number > 0 ? itemName + " " + number + "/" + count + "  " + text : text;
		status = null;
	}

	@Override
	public void setStatus(String text) {
		status = text;
	}

	@Override
	public void setTimes(Date start, Date end) {
		// Only a line still pending is printed, so a second setTimes without a new setProgress
		// prints nothing.
		if (line != null) {
			out.println(line + " ...... " + (status == null ? "" : status) + " (" + seconds(start, end) + "s)");
			line = null;
		}
	}

	@Override
	public void setElapsedTime(Date start, Date end) {
		out.println("Total Time: " + seconds(start, end) + "s");
	}

	@Override
	public void checklistScored(String title, String score) {
		out.println(title + " -- Score: " + score);
	}

	private static String seconds(Date start, Date end) {
		// Milliseconds divided by 1000.0, e.g. 1500 ms gives "1.5". A missing time gives "0".
		return start == null || end == null ? "0" : String.valueOf((end.getTime() - start.getTime()) / 1000.0);
	}
}
