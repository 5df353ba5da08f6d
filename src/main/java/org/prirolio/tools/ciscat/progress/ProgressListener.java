package org.prirolio.tools.ciscat.progress;

/**
 * Receives status lines while reports are read or aggregated.
 */
public interface ProgressListener {

	void showMessage(String message);
}
