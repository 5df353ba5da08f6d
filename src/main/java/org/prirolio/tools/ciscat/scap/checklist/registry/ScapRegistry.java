package org.prirolio.tools.ciscat.scap.checklist.registry;

import gov.nist.checklists.xccdf.x11.BenchmarkDocument;
import gov.nist.checklists.xccdf.x11.ResultEnumType;
import java.util.concurrent.ConcurrentHashMap;
import org.prirolio.tools.ciscat.scap.checklist.Scap11ChecklistImpl;
import org.prirolio.tools.ciscat.scap.connection.ConnectionProvider;

/**
 * The Values of the XCCDF 1.1 benchmarks being assessed, by benchmark id and value id.
 */
public final class ScapRegistry implements ConnectionProvider {
	private static final ScapRegistry instance = new ScapRegistry();

	public static ScapRegistry getInstance() {
		return instance;
	}

	public void registerChecklist(Scap11ChecklistImpl checklist) {
		throw new UnsupportedOperationException("issue 5");
	}

	public void loadBenchmark(BenchmarkDocument.Benchmark benchmark) {
		throw new UnsupportedOperationException("issue 5");
	}

	public ConcurrentHashMap getValueDefinitions(String benchmarkId) {
		throw new UnsupportedOperationException("issue 5");
	}

	public Object getValue(String benchmarkId, String valueId) {
		throw new UnsupportedOperationException("issue 5");
	}

	public ResultEnumType.Enum validateBenchmark(BenchmarkDocument.Benchmark benchmark) {
		throw new UnsupportedOperationException("issue 5");
	}

}
