package org.prirolio.tools.ciscat.scap.checklist.registry;

import gov.nist.checklists.xccdf.x11.BenchmarkDocument;
import gov.nist.checklists.xccdf.x11.GroupType;
import gov.nist.checklists.xccdf.x11.IdrefType;
import gov.nist.checklists.xccdf.x11.ProfileRefineValueType;
import gov.nist.checklists.xccdf.x11.ProfileSetValueType;
import gov.nist.checklists.xccdf.x11.ResultEnumType;
import gov.nist.checklists.xccdf.x11.ValueType;

import java.util.concurrent.ConcurrentHashMap;

import org.prirolio.tools.ciscat.impl.engine.ChecklistRegistry;
import org.prirolio.tools.ciscat.scap.checklist.Scap11ChecklistImpl;
import org.prirolio.tools.ciscat.scap.checklist.ScapProfile;
import org.prirolio.tools.ciscat.scap.checklist.ScapValue;
import org.prirolio.tools.ciscat.scap.connection.ConnectionProvider;

/**
 * The Values of the XCCDF 1.1 benchmarks being assessed, by benchmark id and value id, and the
 * check of a benchmark's platforms against the registered CPE dictionaries.
 */
public final class ScapRegistry implements ConnectionProvider {
	private static final ScapRegistry instance = new ScapRegistry();
	private final ConcurrentHashMap checklists = new ConcurrentHashMap();
	private final ConcurrentHashMap values = new ConcurrentHashMap();

	public static ScapRegistry getInstance() {
		return instance;
	}

	public void registerChecklist(Scap11ChecklistImpl checklist) {
		checklists.put(checklist.getId(), checklist);
	}

	/**
	 * Makes the benchmark's Values (in groups too) its value definitions, set as the selected
	 * profile of its registered checklist leaves them, so that questions show that value.
	 */
	public void loadBenchmark(BenchmarkDocument.Benchmark benchmark) {
		ConcurrentHashMap definitions = new ConcurrentHashMap();
		addValues(definitions, benchmark.getValueArray(), benchmark.getGroupArray());
		Scap11ChecklistImpl checklist = (Scap11ChecklistImpl) checklists.get(benchmark.getId());
		ScapProfile profile = checklist == null ? null : (ScapProfile) checklist.getSelectedProfile();
		if (profile != null) {
			for (Object o : profile.getSetValues()) {
				ScapValue value = (ScapValue) definitions.get(((ProfileSetValueType) o).getIdref());
				if (value != null) {
					value.setValue(((ProfileSetValueType) o).getStringValue());
				}
			}
			for (Object o : profile.getRefineValues()) {
				ScapValue value = (ScapValue) definitions.get(((ProfileRefineValueType) o).getIdref());
				if (value != null) {
					value.refine(((ProfileRefineValueType) o).getSelector(), ((ProfileRefineValueType) o).getOperator());
				}
			}
		}
		values.put(benchmark.getId(), definitions);
	}

	private static void addValues(ConcurrentHashMap definitions, ValueType[] valueTypes, GroupType[] groups) {
		for (ValueType value : valueTypes) {
			definitions.put(value.getId2(), new ScapValue(value));
		}
		for (GroupType group : groups) {
			addValues(definitions, group.getValueArray(), group.getGroupArray());
		}
	}

	/** The value definitions of the benchmark by value id; null before loadBenchmark. */
	public ConcurrentHashMap getValueDefinitions(String benchmarkId) {
		return (ConcurrentHashMap) values.get(benchmarkId);
	}

	/** The ScapValue, or null. */
	public Object getValue(String benchmarkId, String valueId) {
		ConcurrentHashMap definitions = getValueDefinitions(benchmarkId);
		return definitions == null || valueId == null ? null : definitions.get(valueId);
	}

	/** PASS when the benchmark names no platform or the target is one of them by a registered CPE dictionary, else FAIL. */
	public ResultEnumType.Enum validateBenchmark(BenchmarkDocument.Benchmark benchmark) {
		IdrefType[] platforms = benchmark.getPlatformArray();
		String[] names = new String[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			names[i] = platforms[i].getIdref();
		}
		return ChecklistRegistry.getInstance().isPlatformApplicable(names) ? ResultEnumType.PASS : ResultEnumType.FAIL;
	}
}
