package org.prirolio.tools.ciscat.api;

/**
 * Told the progress of a vulnerability definitions update.
 */
public interface UpdateTask {

	void updateStarted(int count);

	void itemUpdated(int number, String item);

	void updateFinished(String message);
}
