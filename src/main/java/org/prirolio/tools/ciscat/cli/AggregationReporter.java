package org.prirolio.tools.ciscat.cli;

import org.prirolio.tools.ciscat.progress.ProgressListener;

/**
 * Prints the status lines of a report aggregation when -as is given.
 */
public class AggregationReporter implements ProgressListener {
	@Override
	public void showMessage(String message) {
		System.out.println(message);
	}

}
