package org.prirolio.tools.ciscat.impl.common.vmware;

import ciscat.vmware.PowerCLIUtilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The PowerCLI connections to ESXi hosts, one per connection string "user/password@host[:port]",
 * kept for the run and disconnected at its end or when the wizard closes.
 */
public final class VMwareConnectionManager {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.vmware");
	private static VMwareConnectionManager instance;

	private final Map<String, PowerCLIUtilities> connections = new ConcurrentHashMap<>();

	public static synchronized VMwareConnectionManager getInstance() {
		if (instance == null) {
			instance = new VMwareConnectionManager();
		}
		return instance;
	}

	public static synchronized boolean isInitialized() {
		return instance != null;
	}

	/** Drops connections that no longer answer, so that they are opened again. */
	public void initialize() {
		connections.values().removeIf(c -> !c.IsConnected());
	}

	/** The connection for the string, opened on first use; null for a malformed string. */
	public PowerCLIUtilities getPowerCLI(String connection) {
		if (connection == null || !connection.matches("[^/]+/.*@[^@:]+(:\\d+)?")) {
			log.warn("VMwareConnectionManager -- Malformed ESXi connection string");
			return null;
		}
		return connections.computeIfAbsent(connection, PowerCLIUtilities::new);
	}

	/** Records in the log which hosts the session of this run is connected to. */
	public void startSession() {
		connections.values().forEach(c -> log.info("VMwareConnectionManager -- Session with ESXi host " + c.GetVMHost()));
	}

	public void disconnect() {
		connections.values().forEach(PowerCLIUtilities::Disconnect);
		connections.clear();
	}

	/** The ESXi host a connection string names, as the connection reports it. */
	public static String getVMHostName(String connection) {
		PowerCLIUtilities powerCli = getInstance().getPowerCLI(connection);
		return powerCli == null ? "Unknown" : powerCli.GetVMHost();
	}
}
