package org.prirolio.tools.ciscat.handlers;

/**
 * Where a run's checks execute: on this machine, or over an SSH session to a plain host or to a
 * Cisco IOS or ASA device.
 */
public class ConnectionInfo {
	public static final String LOCAL = "LOCAL";
	public static final String SSH = "SSH";
	public static final String IOS = "IOS";
	public static final String ASA = "ASA";

	private String sessionType = LOCAL;

	/** The connection a benchmark's content asks for. */
	public static ConnectionInfo forContent(org.w3c.dom.Node content) {
		throw new UnsupportedOperationException("issue 8: remote sessions");
	}

	public String getSessionType() {
		return sessionType;
	}

	public void setSessionType(String sessionType) {
		this.sessionType = sessionType;
	}

	public boolean isRemote() {
		return !LOCAL.equalsIgnoreCase(sessionType);
	}
}
