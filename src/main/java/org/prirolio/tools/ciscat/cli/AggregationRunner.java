package org.prirolio.tools.ciscat.cli;

import org.apache.commons.cli.CommandLine;

/**
 * Builds the dashboard of the XML reports in a folder (-ar), grouped into periods (-ap).
 */
public class AggregationRunner {
	private final CommandLine line;
	private final AggregationReporter reporter;

	public AggregationRunner(CommandLine line, AggregationReporter reporter) {
		this.line = line;
		this.reporter = reporter;
	}

	public void run() {
		throw new UnsupportedOperationException("issue 7");
	}

}
