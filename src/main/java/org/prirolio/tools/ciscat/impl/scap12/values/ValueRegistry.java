package org.prirolio.tools.ciscat.impl.scap12.values;

import gov.nist.checklists.xccdf.x12.BenchmarkDocument;
import gov.nist.checklists.xccdf.x12.ResultEnumType;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import org.prirolio.tools.ciscat.database.jdbc.DatabaseConnection;
import org.prirolio.tools.ciscat.impl.scap12.Scap12Checklist;
import org.prirolio.tools.ciscat.impl.scap12.ValueHandler;
import org.prirolio.tools.ciscat.scap.connection.ConnectionProvider;
import org.prirolio.tools.ciscat.xccdf12.checklist.Xccdf12Checklist;

/**
 * The Values of the XCCDF 1.2 benchmarks being assessed, by benchmark id and value id, and their
 * database connection.
 */
public final class ValueRegistry implements ConnectionProvider {
	private static final ValueRegistry instance = new ValueRegistry();

	/** Benchmark id to (value id to ValueHandler). */
	private final ConcurrentHashMap values = new ConcurrentHashMap();

	public static ValueRegistry getInstance() {
		return instance;
	}

	public void registerValues(Scap12Checklist checklist) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void registerValues(Xccdf12Checklist checklist) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void loadValues(BenchmarkDocument.Benchmark benchmark) {
		throw new UnsupportedOperationException("issue 4");
	}

	public ConcurrentHashMap getValues(String benchmarkId) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void putValues(String benchmarkId, ConcurrentHashMap values) {
		throw new UnsupportedOperationException("issue 4");
	}

	public ValueHandler getValueHandler(String benchmarkId, String valueId) {
		throw new UnsupportedOperationException("issue 4");
	}

	public ResultEnumType.Enum evaluatePlatform(BenchmarkDocument.Benchmark benchmark) {
		throw new UnsupportedOperationException("issue 4");
	}

	/** Opens the database the URL names (as SYSDBA when asked); any failure is thrown. */
	public void testConnection(String url, boolean sysdba) throws SQLException {
		DatabaseConnection connection = getConnection(url, sysdba);
		if (connection == null) {
			throw new SQLException("CIS-CAT was unable to determine the database engine for its connection", "Unknown SQLState", 9999);
		}
		connection.isValid();
	}

	/** Closes the database connection, if one is open. */
	public void close() {
		DatabaseConnection.getInstance().close();
	}

	public void clear() {
		values.clear();
	}

}
