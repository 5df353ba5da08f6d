package org.prirolio.tools.ciscat.engine;

/**
 * The progress reporter of the inventory runs: their progress goes to the log only.
 */
public class ValueCollector extends QuietReporter {
}
