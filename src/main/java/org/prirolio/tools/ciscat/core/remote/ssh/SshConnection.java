package org.prirolio.tools.ciscat.core.remote.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An SSH connection (JSch, password authentication) to a remote target on which the
 * assessment's commands run, each in its own exec channel, output and errors merged as locally.
 */
public class SshConnection {
	protected static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.ssh");
	protected static final int TIMEOUT = 30000;

	protected String host;
	protected int port = 22;
	protected String username;
	protected byte[] credentials;
	protected Session session;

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

	/** Opens the session; the target's host key is accepted as offered. */
	public void connect() throws Exception {
		session = new JSch().getSession(username, host, port);
		session.setPassword(credentials);
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect(TIMEOUT);
		log.info("SshConnection -- Connected to " + username + "@" + host + ":" + port);
	}

	public boolean isConnected() {
		return session != null && session.isConnected();
	}

	/** The output lines of the command; none when it could not be run. */
	public List<String> execute(String command) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			channel.setOutputStream(out, true);
			channel.setErrStream(out, true);
			channel.connect(TIMEOUT);
			while (!channel.isClosed()) {
				Thread.sleep(10);
			}
			channel.disconnect();
		} catch (JSchException e) {
			log.warn("SshConnection -- Could not run " + command, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return lines(out.toString(StandardCharsets.UTF_8));
	}

	protected static List<String> lines(String text) {
		return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split("\r?\n")));
	}

	public void disconnect() {
		if (session != null) {
			session.disconnect();
		}
	}
}
