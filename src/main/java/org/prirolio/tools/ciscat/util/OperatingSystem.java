package org.prirolio.tools.ciscat.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Facts about the operating system the program runs on.
 */
public final class OperatingSystem {

	private static final String NAME = System.getProperty("os.name");

	private OperatingSystem() {
	}

	public static boolean isWindows() {
		return NAME.toLowerCase().startsWith("windows");
	}

	public static boolean isLinux() {
		return NAME.toLowerCase().startsWith("linux");
	}

	/** The platform family: "Windows", "Linux", "Mac OS X", ... */
	public static String getPlatformName() {
		return isWindows() ? "Windows" : NAME;
	}

	/** Name, version and architecture, e.g. "Linux 6.1.0 (amd64)". */
	public static String getOsDescription() {
		return NAME + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
	}

	/** The distribution's pretty name on Linux (e.g. "Debian GNU/Linux 12"), else name and architecture. */
	public static String getDisplayName() {
		String pretty = osRelease().getProperty("PRETTY_NAME");
		return pretty != null ? pretty : NAME + " " + System.getProperty("os.arch");
	}

	/** The operating system as a CPE name, from /etc/os-release on Linux. */
	public static String getCpe() {
		if (isWindows()) {
			return "cpe:/o:microsoft:windows";
		}
		Properties release = osRelease();
		String cpe = release.getProperty("CPE_NAME");
		if (cpe != null) {
			return cpe;
		}
		String id = release.getProperty("ID", NAME.toLowerCase().replace(' ', '_'));
		return "cpe:/o:" + id + ":" + id + "_linux";
	}

	/** Entries of /etc/os-release with their quotes removed; empty when the file is missing. */
	static Properties osRelease() {
		Properties p = new Properties();
		File file = new File("/etc/os-release");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (IOException e) {
				return p;
			}
			p.replaceAll((k, v) -> v.toString().replaceAll("^\"|\"$", ""));
		}
		return p;
	}
}
