/*
 * Wraps one SSH connection for a remote assessment, choosing its connection class once, from the
 * session type, when the session is built. The connect, query and command methods pass straight to
 * that connection.
 */
package org.prirolio.tools.ciscat.util.session;

import java.util.List;

import org.prirolio.tools.ciscat.core.remote.ssh.SshConnection;
import org.prirolio.tools.ciscat.core.remote.ssh.asa.AsaConnection;
import org.prirolio.tools.ciscat.core.remote.ssh.ios.IosConnection;
import org.prirolio.tools.ciscat.core.session.SessionConfig;
import org.prirolio.tools.ciscat.handlers.ConnectionInfo;

/**
 * The session of an assessment whose target is a remote device: its type (IOS, ASA or SSH) and
 * its SSH connection.
 */
public class RemoteSession {
	private final String sessionType;
	private final SshConnection connection;

	public RemoteSession(String sessionType) {
		this.sessionType = sessionType;
		// The type is matched without regard to case, and any other value, null included, gets a
		// plain SshConnection.
		if (ConnectionInfo.IOS.equalsIgnoreCase(sessionType)) {
			connection = new IosConnection();
		} else if (ConnectionInfo.ASA.equalsIgnoreCase(sessionType)) {
			connection = new AsaConnection();
		} else {
			connection = new SshConnection();
		}
	}

	public String getSessionType() {
		return sessionType;
	}

	public SshConnection getConnection() {
		return connection;
	}

	/**
	 * The inverse of isConnected().
	 */
	public boolean requiresConnection() {
		return !connection.isConnected();
	}

	public void connect() throws Exception {
		connection.connect();
	}

	public boolean isConnected() {
		return connection.isConnected();
	}

	public List<String> execute(String command) {
		return connection.execute(command);
	}

	/**
	 * Built anew on each call from the connection's current host, port and user name.
	 */
	public SessionConfig getSessionConfig() {
		return new SessionConfig(sessionType, connection.getHost(), connection.getPort(), connection.getUsername());
	}

	public void disconnect() {
		connection.disconnect();
	}
}
