/*
 * Counts, for each status text, the rules a run reported, and prints the tallies before the
 * elapsed time. A positive progress number opens a rule, and the next status is counted under its
 * text and closes it. Statuses outside a rule are not counted, and reset clears the tallies.
 */
package org.prirolio.tools.ciscat.cli;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * The console reporter that also sums up the outcomes of the rules when the checklist ends, e.g.
 * "Fail: 2, Pass: 10".
 */
public class SummaryReporter extends ConsoleReporter {
	/**
	 * TreeMap keeps the texts sorted, so "Fail" is printed before "Pass".
	 */
	private final Map<String, Integer> outcomes = new TreeMap<>();
	private boolean inRule;

	public SummaryReporter() {
		super(System.out);
	}

	@Override
	public void reset() {
		super.reset();
		outcomes.clear();
	}

	@Override
	public void setProgress(int number, String text) {
		super.setProgress(number, text);
		inRule = number > 0;
	}

	@Override
	public void setStatus(String text) {
		super.setStatus(text);
		if (inRule) {
			// merge starts a new text at 1 and adds 1 to a known one; for example, two "Fail"
			// statuses give "Fail: 2".
			outcomes.merge(text, 1, Integer::sum);
			// Closing the rule here means a second status for the same rule is not counted.
			inRule = false;
		}
	}

	@Override
	public void setElapsedTime(Date start, Date end) {
		StringBuilder summary = new StringBuilder();
		for (Map.Entry<String, Integer> entry : outcomes.entrySet()) {
			// The separator is added only after the first entry; with no outcomes the line is just
			// "Results: ".
			summary.append(summary.length() == 0 ? "" : ", ").append(entry.getKey()).append(": ").append(entry.getValue());
		}
		out.println("Results: " + summary);
		super.setElapsedTime(start, end);
	}
}
