package org.prirolio.tools.ciscat.core.connection.windows.powershell;

import java.io.IOException;

/**
 * A PowerShell process kept open on Windows targets for the checks that query it; it is started on
 * first use and stopped when the assessments end.
 */
public final class PowershellSession {
	private static PowershellSession instance;
	private final Process process;

	private PowershellSession() throws IOException {
		process = new ProcessBuilder("powershell.exe", "-NoLogo", "-NoProfile", "-Command", "-").start();
	}

	public static synchronized PowershellSession getInstance() {
		if (instance == null) {
			try {
				instance = new PowershellSession();
			} catch (IOException e) {
				throw new IllegalStateException("PowerShell is not available", e);
			}
		}
		return instance;
	}

	public static synchronized boolean isInitialized() {
		return instance != null;
	}

	public synchronized void disconnect() {
		process.destroy();
		instance = null;
	}
}
