package org.prirolio.tools.ciscat.scap.connection;

import org.prirolio.tools.ciscat.database.jdbc.DatabaseConnection;

/**
 * Gives the database connection for a benchmark's JDBC URL value.
 */
public interface ConnectionProvider {

	/** The connection for the URL, or null when its database engine is not supported. */
	default DatabaseConnection getConnection(String url, boolean sysdba) {
		if (!DatabaseConnection.isSupported(url)) {
			return null;
		}
		DatabaseConnection connection = DatabaseConnection.getInstance();
		connection.connect(url, sysdba);
		return connection;
	}
}
