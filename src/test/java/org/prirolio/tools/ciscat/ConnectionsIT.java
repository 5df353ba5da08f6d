/*
 * Runs the program's connection tests from the command line and checks their exit codes and
 * messages. The database test takes its URL from an environment variable, or else uses a fallback
 * URL with test credentials and is skipped when nothing answers on the database port. The ESXi
 * test opens its own loopback listener.
 */
package org.prirolio.tools.ciscat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

/**
 * -db against the MariaDB and PostgreSQL that .ci/run starts (URLs from TEST_MARIADB_URL /
 * TEST_POSTGRESQL_URL, else its "cattest" database and user), and -esxi against a loopback listener.
 */
class ConnectionsIT {

	private static boolean listening(int port) {
		try (Socket socket = new Socket()) {
			// A TCP connect within 2000 ms counts as a listening server; a refusal or timeout
			// gives false.
			socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@ParameterizedTest
	@CsvSource({ "TEST_MARIADB_URL, jdbc:mariadb://127.0.0.1:3306/cattest, 3306, SQL State: 28000",
			"TEST_POSTGRESQL_URL, jdbc:postgresql://127.0.0.1:5432/cattest, 5432, SQL State: 28P01" })
	void databaseTestConnectsAndReportsTheSqlMessage(String variable, String fallback, int port, String state) throws Exception {
		String url = System.getenv(variable);
		if (url == null) {
			assumeTrue(listening(port), "no database server on port " + port);
			url = fallback + "?user=cattest&password=cattest";
		}
		Launcher l = new Launcher().run("", "-a", "-db", url);
		assertEquals(0, l.exit, l.err);
		assertTrue(l.out.contains("Database Connection Successful."), l.out);

		// The password parameter is swapped for a wrong one, so the fallback
		// "...&password=cattest" becomes "...&password=wrong". The run must then exit with 3 and
		// report the server's SQL state.
		l = new Launcher().run("", "-a", "-db", url.replaceFirst("password=[^&]*", "password=wrong"));
		assertEquals(3, l.exit, l.out);
		assertTrue(l.err.contains("ERR-CLI-0003") && l.err.contains(state) && l.err.contains("cattest"), l.err);
	}

	@Test
	void esxiTestNeedsAnAnsweringHost() throws Exception {
		int port;
		// Port 0 lets the system pick a free loopback port, and the connection test passes while
		// the socket is open even though nothing accepts on it.
		try (ServerSocket listener = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
			port = listener.getLocalPort();
			Launcher l = new Launcher().run("", "-a", "-esxi", "root/secret@127.0.0.1:" + port);
			assertEquals(0, l.exit, l.err);
			assertTrue(l.out.contains("Connection Successful."), l.out);
		}
		// Each address must fail with exit 24: the first after the listener has closed, then
		// 99999, above the highest port 65535, then a number too large for an int.
		for (String address : new String[] { "127.0.0.1:" + port, "127.0.0.1:99999", "127.0.0.1:99999999999" }) {
			Launcher l = new Launcher().run("", "-a", "-esxi", "root/secret@" + address);
			assertEquals(24, l.exit, l.out + l.err);
			assertTrue(l.err.contains("ERR-CLI-0024"), l.err);
		}
	}
}
