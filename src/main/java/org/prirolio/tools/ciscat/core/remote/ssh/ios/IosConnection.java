package org.prirolio.tools.ciscat.core.remote.ssh.ios;

import org.prirolio.tools.ciscat.core.remote.ssh.SshConnection;

/**
 * An SSH connection to a Cisco IOS device, which enters privileged mode with its enable password.
 */
public class IosConnection extends SshConnection {
	protected byte[] enablePassword;

	public void setEnablePassword(byte[] enablePassword) {
		this.enablePassword = enablePassword;
	}
}
