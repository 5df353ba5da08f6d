package org.prirolio.tools.ciscat.core.remote.ssh.ios;

import com.jcraft.jsch.ChannelShell;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.prirolio.tools.ciscat.core.remote.ssh.SshConnection;

/**
 * An SSH connection to a Cisco IOS device. Privilege holds only within one interactive shell, so
 * it opens one, enters privileged mode with {@code enable} and its enable password, and runs each
 * command there, reading the output up to the device's prompt ("name#").
 */
public class IosConnection extends SshConnection {
	protected byte[] enablePassword;
	private ChannelShell shell;
	private InputStream in;
	private OutputStream out;
	private String prompt;

	public void setEnablePassword(byte[] enablePassword) {
		this.enablePassword = enablePassword;
	}

	/** Connects and enters privileged mode; a device that does not grant it is a failure. */
	@Override
	public void connect() throws Exception {
		super.connect();
		shell = (ChannelShell) session.openChannel("shell");
		in = shell.getInputStream();
		out = shell.getOutputStream();
		shell.connect(TIMEOUT);
		readUntil(this::atPrompt);
		send("enable".getBytes(StandardCharsets.UTF_8));
		String reply = readUntil(t -> atPrompt(t) || t.stripTrailing().endsWith("assword:"));
		if (!atPrompt(reply)) {
			send(enablePassword == null ? new byte[0] : enablePassword);
			reply = readUntil(this::atPrompt);
		}
		prompt = lastLine(reply);
		if (!prompt.endsWith("#")) {
			disconnect();
			throw new IOException("The device did not enter privileged mode: " + reply.trim());
		}
	}

	private static String lastLine(String text) {
		return text.substring(text.lastIndexOf('\n') + 1).trim();
	}

	/** Whether the text ends with the prompt: once privileged the one seen then, else any "…>" or "…#". */
	private boolean atPrompt(String text) {
		String last = lastLine(text);
		return prompt == null ? last.matches(".+[>#]") : last.equals(prompt);
	}

	/** The command's output lines, without its echo and the prompt that follows. */
	@Override
	public synchronized List<String> execute(String command) {
		try {
			send(command.getBytes(StandardCharsets.UTF_8));
			List<String> lines = lines(readUntil(this::atPrompt));
			lines.remove(lines.size() - 1);
			if (!lines.isEmpty() && lines.get(0).trim().equals(command.trim())) {
				lines.remove(0);
			}
			return lines;
		} catch (IOException e) {
			log.warn("IosConnection -- Could not run " + command, e);
			return new ArrayList<>();
		}
	}

	private void send(byte[] line) throws IOException {
		out.write(line);
		out.write('\n');
		out.flush();
	}

	/** Reads what the device sends until the text read so far satisfies the test. */
	private String readUntil(Predicate<String> done) throws IOException {
		StringBuilder text = new StringBuilder();
		long deadline = System.currentTimeMillis() + TIMEOUT;
		byte[] buffer = new byte[8192];
		while (!done.test(text.toString())) {
			if (in.available() > 0) {
				int n = in.read(buffer, 0, Math.min(buffer.length, in.available()));
				text.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
				continue;
			}
			if (shell.isClosed() || System.currentTimeMillis() > deadline) {
				throw new IOException("No prompt from " + host + " after: " + text);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted", e);
			}
		}
		return text.toString();
	}
}
