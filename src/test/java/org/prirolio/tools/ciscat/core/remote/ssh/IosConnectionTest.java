/*
 * Connects an IosConnection to a local test SSH server with a user, a password and an enable
 * password. The first test checks the lines each command returns. The second checks that a wrong
 * enable password makes connect throw an IOException.
 */
package org.prirolio.tools.ciscat.core.remote.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.prirolio.tools.ciscat.TestSshServer;
import org.prirolio.tools.ciscat.core.remote.ssh.ios.IosConnection;

class IosConnectionTest {

	/**
	 * "secret" is the enable password that the test server accepts: the first test connects with
	 * it, and "wrong" fails.
	 */
	private static IosConnection connection(TestSshServer server, String enable) {
		IosConnection connection = new IosConnection();
		connection.setHost("127.0.0.1");
		connection.setPort(server.getPort());
		connection.setUsername("admin");
		connection.setCredentials("pw".getBytes());
		connection.setEnablePassword(enable.getBytes());
		return connection;
	}

	@Test
	void entersPrivilegedModeAndRunsCommandsInTheDeviceShell() throws Exception {
		try (TestSshServer server = new TestSshServer()) {
			IosConnection connection = connection(server, "secret");
			connection.connect();
			assertEquals(List.of("loopback-device"), connection.execute("echo $DEVICE_MARK"));
			// An empty line inside the output is kept as "", while the final newline adds no empty
			// entry.
			assertEquals(List.of("a", "", "b"), connection.execute("printf 'a\\n\\nb\\n'"));
			// A command that prints nothing returns an empty list.
			assertEquals(List.of(), connection.execute("true"));
			connection.disconnect();
		}
	}

	@Test
	void wrongEnablePasswordFailsTheConnection() throws Exception {
		try (TestSshServer server = new TestSshServer()) {
			assertThrows(IOException.class, connection(server, "wrong")::connect);
		}
	}
}
