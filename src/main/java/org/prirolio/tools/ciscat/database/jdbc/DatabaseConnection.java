package org.prirolio.tools.ciscat.database.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The connection to the database a benchmark assesses: MariaDB/MySQL, PostgreSQL or Oracle (as
 * SYSDBA when asked), chosen by its JDBC URL. It is opened on first use.
 */
public final class DatabaseConnection {
	private static final DatabaseConnection instance = new DatabaseConnection();

	private String url;
	private boolean sysdba;
	private Connection connection;

	public static DatabaseConnection getInstance() {
		return instance;
	}

	/** True for a URL whose database engine is supported. */
	public static boolean isSupported(String url) {
		return url != null && (url.startsWith("jdbc:mariadb:") || url.startsWith("jdbc:mysql:")
				|| url.startsWith("jdbc:postgresql:") || url.startsWith("jdbc:oracle:"));
	}

	/** Remembers the database to use; a different URL closes the current connection. */
	public synchronized void connect(String url, boolean sysdba) {
		if (!url.equals(this.url) || sysdba != this.sysdba) {
			close();
			this.url = url;
			this.sysdba = sysdba;
		}
	}

	/** The open connection, opened now if needed. */
	public synchronized Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed()) {
			Properties props = new Properties();
			if (sysdba && url.startsWith("jdbc:oracle:")) {
				props.setProperty("internal_logon", "sysdba");
			}
			String jdbcUrl = url.startsWith("jdbc:mysql:") ? "jdbc:mariadb:" + url.substring("jdbc:mysql:".length()) : url;
			connection = DriverManager.getConnection(jdbcUrl, props);
		}
		return connection;
	}

	/** Opens the connection and checks it; a failure is thrown. */
	public boolean isValid() throws SQLException {
		return getConnection().isValid(10);
	}

	public String getDatabaseName() throws SQLException {
		if (url.startsWith("jdbc:oracle:")) {
			return query("SELECT name FROM v$database");
		}
		if (url.startsWith("jdbc:postgresql:")) {
			return query("SELECT current_database()");
		}
		return getConnection().getCatalog();
	}

	/** Host and port (or file) of the database, from the driver's view of the URL. */
	public String getDatabaseLocation() throws SQLException {
		DatabaseMetaData meta = getConnection().getMetaData();
		String location = meta.getURL().replaceFirst("^jdbc:[a-z]+:(thin:)?(//)?", "");
		int at = location.lastIndexOf('@');
		location = at >= 0 ? location.substring(at + 1) : location;
		return location.replaceFirst("[/?].*$", "");
	}

	/** The Oracle instance name; null for the other engines. */
	public String getInstanceName() throws SQLException {
		return url.startsWith("jdbc:oracle:") ? query("SELECT instance_name FROM v$instance") : null;
	}

	private String query(String sql) throws SQLException {
		try (Statement statement = getConnection().createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public synchronized void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				// the connection is dropped either way
			}
			connection = null;
		}
	}
}
