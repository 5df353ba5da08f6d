package org.prirolio.tools.ciscat.engine;

import org.prirolio.tools.ciscat.cli.ScoreListener;

/**
 * The score listener of the inventory runs: their summary goes to the log.
 */
public class ResultCollector extends ScoreListener {
}
