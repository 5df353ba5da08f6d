package org.prirolio.tools.ciscat.impl.ecl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import org.prirolio.tools.ciscat.assessment.LegacyBenchmark;
import org.prirolio.tools.ciscat.model.Profile;
import org.w3c.dom.Document;

/**
 * A legacy XCCDF 1.1 benchmark whose rules are checked by ECL expressions, and its run.
 */
public class EclBenchmark extends LegacyBenchmark {
	public EclBenchmark(Document document) {
		this.document = document;
		this.benchmarkDoc = document;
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
