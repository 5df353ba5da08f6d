package org.prirolio.tools.ciscat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.util.OperatingSystem;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.prirolio.tools.ciscat.util.session.RemoteSession;
import org.prirolio.tools.ciscat.util.session.SessionManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Functions for the checks of benchmarks, callable from Java and, through Saxon's "java:"
 * namespaces, from stylesheets: the benchmark's values, the JDBC URL, facts about the target and
 * the one runner of shell commands (local, or over the connected SSH session).
 */
public final class XXSLT {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.xxslt");

	/** The benchmark's values (set-values and answers), by value id. */
	public static Properties values = new Properties();

	/** The JDBC URL of the benchmark's database, when it has one. */
	public static String JDBCURL;

	private XXSLT() {
	}

	/** A value by id; "" when it is not set. */
	public static String value(String id) {
		return values.getProperty(id, "");
	}

	/** The first IPv4 address of an interface that is up and not loopback; else 127.0.0.1. */
	public static String getSystemIP() {
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (nic.isUp() && !nic.isLoopback()) {
					for (InetAddress address : Collections.list(nic.getInetAddresses())) {
						if (address instanceof Inet4Address) {
							return address.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException e) {
			log.warn("XXSLT::getSystemIP", e);
		}
		return "127.0.0.1";
	}

	/** Root, or on Unix a member of the sudo, wheel or admin group; on Windows a member of Administrators. */
	public static boolean isUserPrivileged(String user) {
		List<String> lines;
		if (OperatingSystem.isWindows()) {
			lines = run(new String[] { "cmd", "/c", "net localgroup Administrators" });
			return lines.stream().anyMatch(l -> l.trim().equalsIgnoreCase(user));
		}
		if ("root".equals(user)) {
			return true;
		}
		lines = run(new String[] { "id", "-Gn", user });
		for (String line : lines) {
			for (String group : line.trim().split("\\s+")) {
				if (group.equals("sudo") || group.equals("wheel") || group.equals("admin")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs a command through the shell and returns its output lines as
	 * {@code <command-result><out><l>line</l>...</out></command-result>}. The command runs over the
	 * SSH session when one is connected. A limit above 0 keeps only that many first lines.
	 */
	public static org.w3c.dom.Node shellCommand(String command, int limit) {
		List<String> lines;
		RemoteSession session = SessionManager.getInstance().getSession();
		if (session != null && session.isConnected()) {
			lines = session.execute(command);
		} else if (OperatingSystem.isWindows()) {
			lines = run(new String[] { "cmd", "/c", command });
		} else {
			lines = run(new String[] { "/bin/sh", "-c", command });
		}
		if (limit > 0 && lines.size() > limit) {
			lines = lines.subList(0, limit);
		}
		Document doc = XmlUtilities.getInstance().createDocument();
		Element result = doc.createElement("command-result");
		Element out = doc.createElement("out");
		doc.appendChild(result).appendChild(out);
		for (String line : lines) {
			out.appendChild(doc.createElement("l")).setTextContent(XmlUtilities.stripInvalidXmlChars(line));
		}
		return doc;
	}

	private static List<String> run(String[] command) {
		List<String> lines = new ArrayList<>();
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					lines.add(line);
				}
			}
			process.waitFor();
		} catch (IOException e) {
			log.warn("XXSLT -- Could not run " + String.join(" ", command), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return lines;
	}
}
