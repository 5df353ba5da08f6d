package ciscat.vmware;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stands in for VMware PowerCLI, which cannot be had here. It takes a connection string
 * "user/password@host[:port]" and "connects" by opening a TCP connection to the host (port 443
 * unless given), so that runs on this machine can point it at a listener on loopback.
 */
public class PowerCLIUtilities {
	private final String host;
	private Socket socket;

	public PowerCLIUtilities(String connection) {
		String address = connection.substring(connection.lastIndexOf('@') + 1);
		int colon = address.lastIndexOf(':');
		host = colon > 0 ? address.substring(0, colon) : address;
		try {
			int port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : 443;
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), 5000);
		} catch (IOException | IllegalArgumentException e) {
			// unreachable, or a port out of range: not connected
			socket = null;
		}
	}

	public boolean IsConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public String GetVMHost() {
		return host;
	}

	public void Disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// closed either way
		}
	}
}
