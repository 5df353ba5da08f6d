package org.prirolio.tools.ciscat.impl.scap12;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import org.prirolio.tools.ciscat.model.BenchmarkRun;
import org.prirolio.tools.ciscat.model.Profile;
import org.w3c.dom.Node;

/**
 * The run of an XCCDF 1.2 checklist of a SCAP 1.2 data stream.
 */
public final class XccdfRun extends BenchmarkRun {
	private final Scap12Checklist checklist;

	public XccdfRun(Scap12Checklist checklist) {
		this.checklist = checklist;
	}

	public Scap12Checklist getChecklist() {
		return checklist;
	}

	@Override
	protected Node getBenchmarkNode() {
		return checklist.getBenchmark().getDomNode();
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public String getTitle() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public Profile getProfile() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public Profile getProfile(String id) {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public Profile getDefaultProfile() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public LinkedList getProfileIds() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public Map getProfiles() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public void selectProfile(Profile profile) {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public ArrayList getInteractiveValues() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public void applyInteractiveValues() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public void prepareRun() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public void initialize() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public void assess() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public void report() {
		throw new UnsupportedOperationException("issue 4");
	}

}
