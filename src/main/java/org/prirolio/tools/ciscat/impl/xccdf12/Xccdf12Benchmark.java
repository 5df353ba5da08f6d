package org.prirolio.tools.ciscat.impl.xccdf12;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import org.prirolio.tools.ciscat.impl.common.SingleContextCollection;
import org.prirolio.tools.ciscat.model.Profile;
import org.w3c.dom.Document;
import org.prirolio.tools.ciscat.xccdf12.checklist.Xccdf12Collection;

/**
 * A standalone XCCDF 1.2 benchmark with the components its checks point at beside it, and its run.
 */
public class Xccdf12Benchmark extends SingleContextCollection implements Xccdf12Collection {
	public Xccdf12Benchmark(Document document) {
		super(document);
	}

	public org.prirolio.tools.ciscat.xccdf12.checklist.CollectionData getContent() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public String getCollectionId() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	public String getTitle() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	protected String getValidatorSchema() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	protected void parse() {
		throw new UnsupportedOperationException("issue 4");
	}

	@Override
	protected void loadRunComponents() {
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
