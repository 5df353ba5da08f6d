package org.prirolio.tools.ciscat.impl.scap12;

import gov.nist.checklists.xccdf.x12.BenchmarkDocument;
import gov.nist.checklists.xccdf.x12.ProfileType;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import org.prirolio.tools.ciscat.model.Profile;

/**
 * A profile of an XCCDF 1.2 benchmark or of its tailoring: its values and the rules it selects.
 */
public class ScapProfile implements Profile {
	protected final BenchmarkDocument.Benchmark benchmark;
	protected final ProfileType profile;
	protected final boolean tailored;

	public ScapProfile(Scap12Checklist checklist, ProfileType profile) {
		this(checklist.getBenchmark(), profile, false);
	}

	public ScapProfile(Scap12Checklist checklist, ProfileType profile, boolean tailored) {
		this(checklist.getBenchmark(), profile, tailored);
	}

	protected ScapProfile(BenchmarkDocument.Benchmark benchmark, ProfileType profile, boolean tailored) {
		this.benchmark = benchmark;
		this.profile = profile;
		this.tailored = tailored;
	}

	@Override
	public String getId() {
		return profile.getId();
	}

	@Override
	public String getTitle() {
		throw new UnsupportedOperationException("issue 4");
	}

	public boolean isTailored() {
		return tailored;
	}

	public void initialize() {
		throw new UnsupportedOperationException("issue 4");
	}

	public ConcurrentHashMap getRuleMap() {
		throw new UnsupportedOperationException("issue 4");
	}

	public ArrayList getSetValues() {
		throw new UnsupportedOperationException("issue 4");
	}

	public ArrayList getSetComplexValues() {
		throw new UnsupportedOperationException("issue 4");
	}

	public ArrayList getRefineValues() {
		throw new UnsupportedOperationException("issue 4");
	}

}
