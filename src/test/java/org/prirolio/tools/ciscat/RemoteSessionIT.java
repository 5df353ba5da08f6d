package org.prirolio.tools.ciscat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An assessment whose target is the host the user names (ssh.session.host): its commands run over
 * SSH on the loopback test server, or it ends with ERR-CLI-0026 when no server answers.
 */
class RemoteSessionIT {
	private static final String DEFS = new File("src/test/resources/remote/definitions.xml").getAbsolutePath();

	@TempDir
	Path dir;

	@Test
	void checksRunOverTheSessionWithPromptedFields() throws Exception {
		try (TestSshServer server = new TestSshServer()) {
			Launcher l = new Launcher().run("admin\npw\n\n", "-a", "-od", DEFS, "-D", "ssh.session.host=127.0.0.1",
					"-D", "ssh.session.port=" + server.getPort(), "-s", "-r", dir.toString());
			assertEquals(0, l.exit, l.out + l.err);
			assertTrue(l.out.contains("Enter user name") && l.out.contains("Enter credentials"), l.out);
			assertTrue(l.out.contains("the device mark is set ...... true"), l.out);
			assertTrue(server.commands.contains("env"), server.commands.toString());
		}
	}

	@Test
	void noServerEndsWithNoSession() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		Launcher l = new Launcher().run("", "-a", "-od", DEFS, "-D", "ssh.session.host=127.0.0.1", "-D", "ssh.session.port=" + port,
				"-D", "ssh.session.username=admin", "-D", "ssh.session.credentials=pw");
		assertEquals(26, l.exit, l.out);
		assertTrue(l.err.contains("ERR-CLI-0026"), l.err);

		// a port property that is no number, and a console at its end, end the questions too
		assertEquals(26, l.run("", "-a", "-od", DEFS, "-D", "ssh.session.host=127.0.0.1", "-D", "ssh.session.port=ssh").exit, l.out);
		l.run("", "-a", "-od", DEFS, "-D", "ssh.session.host=127.0.0.1");
		assertTrue(l.exit == 26 && l.out.contains("Enter port (or 'q' to quit): \nEnter user name"), l.out);
	}
}
