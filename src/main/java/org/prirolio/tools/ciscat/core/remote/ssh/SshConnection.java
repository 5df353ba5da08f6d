package org.prirolio.tools.ciscat.core.remote.ssh;

import java.util.List;

/**
 * An SSH connection to a remote target on which the assessment's commands run.
 */
public class SshConnection {
	protected String host;
	protected int port = 22;
	protected String username;
	protected byte[] credentials;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setCredentials(byte[] credentials) {
		this.credentials = credentials;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public void connect() throws Exception {
		throw new UnsupportedOperationException("issue 8: SSH sessions");
	}

	public boolean isConnected() {
		return false;
	}

	public List<String> execute(String command) {
		throw new UnsupportedOperationException("issue 8: SSH sessions");
	}

	public void disconnect() {
	}
}
