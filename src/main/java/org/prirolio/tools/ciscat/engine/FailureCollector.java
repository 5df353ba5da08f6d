package org.prirolio.tools.ciscat.engine;

import org.prirolio.tools.ciscat.cli.ResultListener;

/**
 * The failure handler of the inventory runs: a platform mismatch goes to the log.
 */
public class FailureCollector extends ResultListener {
}
