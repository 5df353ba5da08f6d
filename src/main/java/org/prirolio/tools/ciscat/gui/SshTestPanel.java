/*
 * Shows an SSH connection form filled from the ssh.session.* user properties. Pressing the main
 * button builds a new SSH session, connects it through the background worker, shows the outcome
 * and then disconnects. connect is shared with subclasses, which pass their own session and a
 * callback that is told whether the session ended up connected. The wizard never moves on from
 * this step.
 */
package org.prirolio.tools.ciscat.gui;

import java.awt.Dimension;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.prirolio.tools.ciscat.core.remote.ssh.SshConnection;
import org.prirolio.tools.ciscat.core.remote.ssh.ios.IosConnection;
import org.prirolio.tools.ciscat.handlers.ConnectionInfo;
import org.prirolio.tools.ciscat.util.CiscatUtilities;
import org.prirolio.tools.ciscat.util.session.RemoteSession;

/**
 * Options &gt; Test SSH Connection: connects to the host entered, as the user entered, and reports
 * the outcome. StatusPanel asks the same for an assessment's remote target.
 */
public class SshTestPanel extends BasePanel {
	private static final SshTestPanel instance = new SshTestPanel();

	final JLabel heading = new JLabel("Test an SSH connection to a host.");
	private final JTextField host = new JTextField();
	private final JTextField port = new JTextField();
	private final JTextField user = new JTextField();
	private final JPasswordField password = new JPasswordField();
	private final JPasswordField enable = new JPasswordField();
	final JLabel outcome = new JLabel(" ");

	SshTestPanel() {
		host.setName("host");
		outcome.setMinimumSize(new Dimension());
		port.setName("port");
		user.setName("user");
		password.setName("password");
		rows(row(heading), row(new JLabel("Host:"), host), row(new JLabel("Port:"), port), row(new JLabel("User name:"), user),
				row(new JLabel("Password:"), password), row(new JLabel("Enable password (IOS, ASA):"), enable), row(outcome));
	}

	public static SshTestPanel getInstance() {
		return instance;
	}

	/**
	 * A missing property reads as an empty string, so setText and the port's empty check never see
	 * null.
	 */
	private static String prop(String name) {
		String value = CiscatUtilities.getInstance().getUserProperty(name);
		return value == null ? "" : value;
	}

	/** The fields start from the ssh.session.* user properties. */
	@Override
	public void initialize() {
		super.initialize();
		outcome.setText(" ");
		host.setText(prop("ssh.session.host"));
		// An absent or empty port property falls back to 22.
		port.setText(prop("ssh.session.port").isEmpty() ? "22" : prop("ssh.session.port"));
		user.setText(prop("ssh.session.username"));
		password.setText(prop("ssh.session.credentials"));
		enable.setText(prop("ssh.session.enable"));
	}

	@Override
	void updateButtons() {
		buttons("Test Connection", true, false, false, false);
	}

	/** Tests the connection; the wizard stays on this step. */
	@Override
	public boolean preDisplayNextPanel() {
		RemoteSession session = new RemoteSession(ConnectionInfo.SSH);
		// Disconnects whether or not the connection succeeded, because this session exists only
		// for the test.
		connect(session, connected -> session.disconnect());
		return false;
	}

	/** Gives the session's connection the entered values and connects it off the event thread; the outcome is shown and handed to done. */
	final void connect(RemoteSession session, Consumer<Boolean> done) {
		SshConnection connection = session.getConnection();
		try {
			// Runs before the host check, so a bad port such as "22a" is reported even when the
			// host is also empty. After a validation error, done is never called.
			connection.setPort(Integer.parseInt(port.getText().trim()));
		} catch (NumberFormatException e) {
			error("The port must be a number.");
			return;
		}
		if (host.getText().trim().isEmpty()) {
			error("Enter the host.");
			return;
		}
		connection.setHost(host.getText().trim());
		connection.setUsername(user.getText().trim());
		// Turns the password characters into bytes with the platform's default charset.
		connection.setCredentials(new String(password.getPassword()).getBytes());
		// The enable password is passed only when the session's connection is an IosConnection.
		if (connection instanceof IosConnection) {
			((IosConnection) connection).setEnablePassword(new String(enable.getPassword()).getBytes());
		}
		// Built from the values the connection now holds: user admin, host router1 and port 22
		// give admin@router1:22.
		String target = connection.getUsername() + "@" + connection.getHost() + ":" + connection.getPort();
		outcome.setText("Connecting to " + target + "...");
		work(() -> {
			// Any exception from connect is logged and turned into message text, so the worker
			// always returns a string.
			try {
				session.connect();
				return "Connected to " + target;
			} catch (Exception e) {
				log.info("SshTestPanel -- connection to " + target + " failed", e);
				return "Connection to " + target + " failed: " + e.getMessage();
			}
		}, text -> {
			outcome.setText(text);
			// done receives the session's own connected state, not whether an exception was
			// caught, and runs only after the outcome text is set.
			done.accept(session.isConnected());
		});
	}
}
