package org.prirolio.tools.ciscat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

/**
 * An SSH server on loopback (Apache MINA SSHD) for the tests, user "admin" with password "pw".
 * Commands run in a real /bin/sh whose environment has DEVICE_MARK=loopback-device; exec
 * commands are recorded. An interactive shell prompts "device> " and has an "enable" that asks for
 * a password and, given "secret", turns the prompt into "device# ".
 */
public final class TestSshServer implements AutoCloseable {
	public final List<String> commands = new CopyOnWriteArrayList<>();
	private final SshServer server = SshServer.setUpDefaultServer();

	public TestSshServer() throws IOException {
		Path profile = Files.createTempFile("device", ".sh");
		Files.writeString(profile, "export DEVICE_MARK=loopback-device; PS1='device> '\n"
				+ "enable() { printf 'Password: '; read p; if [ \"$p\" = secret ]; then PS1='device# '; fi; }\n");
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> "admin".equals(user) && "pw".equals(password));
		server.setCommandFactory((channel, command) -> {
			commands.add(command);
			return new ProcessShellFactory(command, "/bin/sh", "-c", ". " + profile + "; " + command).createShell(channel);
		});
		server.setShellFactory(new ProcessShellFactory("sh", "/bin/sh", "-c", "ENV=" + profile + " exec /bin/sh -i 2>&1"));
		server.start();
	}

	public int getPort() {
		return server.getPort();
	}

	@Override
	public void close() throws IOException {
		server.stop(true);
	}
}
