package org.prirolio.tools.ciscat;

import java.io.IOException;

/**
 * Opens a document with the desktop's own handler on Linux.
 */
public final class ProcessRunner {

	private ProcessRunner() {
	}

	public static void run(String document) throws IOException {
		new ProcessBuilder("xdg-open", document).inheritIO().start();
	}
}
