package org.prirolio.tools.ciscat.gui;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.ProcessRunner;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.OperatingSystem;

/**
 * Opens the download page of the program (the bundle's application.download.url) with the
 * platform's own handler, once until reset; an expired build opens it at start.
 */
public final class BrowserLauncher {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.gui");
	private static final BrowserLauncher instance = new BrowserLauncher();

	private boolean launched;

	public static BrowserLauncher getInstance() {
		return instance;
	}

	public static void launch() {
		if (instance.launched) {
			return;
		}
		instance.launched = true;
		String url = CiscatUtilities.getInstance().getMessage("application.download.url");
		try {
			if (OperatingSystem.isWindows()) {
				new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
			} else if (OperatingSystem.isLinux()) {
				ProcessRunner.run(url);
			} else {
				new ProcessBuilder("open", url).start();
			}
		} catch (IOException e) {
			log.warn("BrowserLauncher -- could not open " + url, e);
		}
	}

	/** The download page may be opened again. */
	public void reset() {
		launched = false;
	}
}
