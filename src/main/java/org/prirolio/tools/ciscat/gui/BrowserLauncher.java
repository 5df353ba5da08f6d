package org.prirolio.tools.ciscat.gui;

/**
 * Opens the download page of the program in the desktop's browser.
 */
public final class BrowserLauncher {
	private static final BrowserLauncher instance = new BrowserLauncher();

	public static BrowserLauncher getInstance() {
		return instance;
	}

	public static void launch() {
		throw new UnsupportedOperationException("issue 9");
	}

	public void reset() {
		throw new UnsupportedOperationException("issue 9");
	}
}
