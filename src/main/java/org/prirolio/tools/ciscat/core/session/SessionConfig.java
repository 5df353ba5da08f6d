package org.prirolio.tools.ciscat.core.session;

/**
 * How a remote session reaches its target, as recorded in the results.
 */
public class SessionConfig {
	private final String sessionType;
	private final String host;
	private final int port;
	private final String username;

	public SessionConfig(String sessionType, String host, int port, String username) {
		this.sessionType = sessionType;
		this.host = host;
		this.port = port;
		this.username = username;
	}

	public boolean isRemote() {
		return host != null;
	}

	/** e.g. "SSH admin@10.0.0.5:22" */
	public String getDescription() {
		return sessionType + " " + username + "@" + host + ":" + port;
	}
}
