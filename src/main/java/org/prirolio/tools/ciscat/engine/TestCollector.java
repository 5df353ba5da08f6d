package org.prirolio.tools.ciscat.engine;

/**
 * The status handler of the inventory runs: each definition's outcome goes to the log.
 */
public class TestCollector extends StatusListener {
}
