/*
 * Prints a header with the file count, one numbered line per downloaded item and the closing
 * message.
 */
package org.prirolio.tools.ciscat.cli;

import org.prirolio.tools.ciscat.api.UpdateTask;

/**
 * Prints the progress of a vulnerability definitions update on the console.
 */
public class StatusUpdateTask implements UpdateTask {
	/**
	 * The total from updateStarted used in every item line; it stays 0 until that call.
	 */
	private int count;

	@Override
	public void updateStarted(int count) {
		this.count = count;
		System.out.println("Downloading " + count + " vulnerability definition file(s)...");
	}

	@Override
	public void itemUpdated(int number, String item) {
		System.out.println("(" + number + "/" + count + ") " + item);
	}

	@Override
	public void updateFinished(String message) {
		System.out.println(message);
	}
}
