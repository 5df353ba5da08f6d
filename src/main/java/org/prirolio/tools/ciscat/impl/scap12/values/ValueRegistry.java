package org.prirolio.tools.ciscat.impl.scap12.values;

import gov.nist.checklists.xccdf.x12.BenchmarkDocument;
import gov.nist.checklists.xccdf.x12.IdrefType;
import gov.nist.checklists.xccdf.x12.ResultEnumType;
import gov.nist.checklists.xccdf.x12.ValueType;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.xmlbeans.XmlObject;
import org.prirolio.tools.ciscat.database.jdbc.DatabaseConnection;
import org.prirolio.tools.ciscat.impl.engine.ChecklistRegistry;
import org.prirolio.tools.ciscat.impl.scap12.Scap12Checklist;
import org.prirolio.tools.ciscat.impl.scap12.ValueHandler;
import org.prirolio.tools.ciscat.scap.connection.ConnectionProvider;
import org.prirolio.tools.ciscat.util.XmlNamespaces;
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
		loadValues(checklist.getBenchmark());
	}

	public void registerValues(Xccdf12Checklist checklist) {
		loadValues(checklist.getBenchmark());
	}

	/** Registers every Value of the benchmark, at any depth; a benchmark already registered keeps its values. */
	public void loadValues(BenchmarkDocument.Benchmark benchmark) {
		if (benchmark == null || values.containsKey(benchmark.getId())) {
			return;
		}
		ConcurrentHashMap map = new ConcurrentHashMap();
		for (XmlObject o : benchmark.selectPath("declare namespace x='" + XmlNamespaces.XCCDF12 + "' .//x:Value")) {
			ValueHandler handler = new ValueHandler((ValueType) o);
			map.put(handler.getId(), handler);
		}
		values.put(benchmark.getId(), map);
	}

	public ConcurrentHashMap getValues(String benchmarkId) {
		return (ConcurrentHashMap) values.get(benchmarkId);
	}

	public void putValues(String benchmarkId, ConcurrentHashMap values) {
		this.values.put(benchmarkId, values);
	}

	public ValueHandler getValueHandler(String benchmarkId, String valueId) {
		ConcurrentHashMap map = getValues(benchmarkId);
		return map == null ? null : (ValueHandler) map.get(valueId);
	}

	/** PASS when the benchmark names no platform or one of them applies to the target. */
	public ResultEnumType.Enum evaluatePlatform(BenchmarkDocument.Benchmark benchmark) {
		return evaluatePlatforms(benchmark.getPlatformArray());
	}

	/** PASS when there is no platform or a registered CPE dictionary finds one of them TRUE, else NOTAPPLICABLE. */
	public ResultEnumType.Enum evaluatePlatforms(IdrefType[] platforms) {
		String[] names = new String[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			names[i] = platforms[i].getIdref();
		}
		return ChecklistRegistry.getInstance().isPlatformApplicable(names) ? ResultEnumType.PASS : ResultEnumType.NOTAPPLICABLE;
	}

	/** Opens the database the URL names (as SYSDBA when asked); any failure is thrown. */
	public void testConnection(String url, boolean sysdba) throws SQLException {
		DatabaseConnection connection = getConnection(url, sysdba);
		if (connection == null) {
			throw new SQLException("Unable to determine the database engine for the connection", "Unknown SQLState", 9999);
		}
		if (!connection.isValid()) {
			throw new SQLException("The database connection is not valid", "08006");
		}
	}

	/** Closes the database connection, if one is open. */
	public void close() {
		DatabaseConnection.getInstance().close();
	}

	public void clear() {
		values.clear();
	}

}
