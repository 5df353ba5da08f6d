package org.prirolio.tools.ciscat.impl.scap11;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import org.prirolio.tools.ciscat.impl.common.SingleContextCollection;
import org.prirolio.tools.ciscat.model.Profile;
import org.w3c.dom.Document;

/**
 * An XCCDF 1.1 benchmark (SCAP 1.0/1.1) with its components beside it, and its run.
 */
public class Scap11Benchmark extends SingleContextCollection {
	public Scap11Benchmark(Document document) {
		super(document);
	}

	@Override
	public String getCollectionId() {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	public String getTitle() {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	protected String getValidatorSchema() {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	protected void parse() {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	protected void loadRunComponents() {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	public Profile getProfile() {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	public Profile getProfile(String id) {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	public Profile getDefaultProfile() {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	public LinkedList getProfileIds() {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	public Map getProfiles() {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	public void selectProfile(Profile profile) {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	public ArrayList getInteractiveValues() {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	public void applyInteractiveValues() {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	public void prepareRun() {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	public void initialize() {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	public void assess() {
		throw new UnsupportedOperationException("issue 5");
	}

	@Override
	public void report() {
		throw new UnsupportedOperationException("issue 5");
	}

}
