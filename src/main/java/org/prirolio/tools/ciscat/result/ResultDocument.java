package org.prirolio.tools.ciscat.result;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

import org.prirolio.tools.ciscat.api.ResultSource;
import org.prirolio.tools.ciscat.impl.common.SingleContextCollection;
import org.prirolio.tools.ciscat.model.Profile;
import org.w3c.dom.Document;

/**
 * An OVAL definitions document and its run: every definition is evaluated on the target and the
 * results written as an OVAL results document. It is also the run of an OVAL component of a SCAP
 * 1.2 data stream.
 */
public class ResultDocument extends SingleContextCollection implements ResultSource {

	public ResultDocument(Document document) {
		super(document);
	}

	public void setSourceUrl(String url) {
		throw new UnsupportedOperationException("issue 3");
	}

	public void loadDefinitions() {
		throw new UnsupportedOperationException("issue 3");
	}

	public void initializeResults() {
		throw new UnsupportedOperationException("issue 3");
	}

	public void generateDefinitionResults() {
		throw new UnsupportedOperationException("issue 3");
	}

	public void generateTestResults() {
		throw new UnsupportedOperationException("issue 3");
	}

	public void generateSystemCharacteristics() {
		throw new UnsupportedOperationException("issue 3");
	}

	public void resolve() {
		throw new UnsupportedOperationException("issue 3");
	}

	public void finishResults() {
		throw new UnsupportedOperationException("issue 3");
	}

	public void clearPersistedCache() {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public String getCollectionId() {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public String getTitle() {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	protected String getValidatorSchema() {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	protected void parse() {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	protected void loadRunComponents() {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public Profile getProfile() {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public Profile getProfile(String id) {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public Profile getDefaultProfile() {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public LinkedList getProfileIds() {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public Map getProfiles() {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public void selectProfile(Profile profile) {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public ArrayList getInteractiveValues() {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public void applyInteractiveValues() {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public void prepareRun() {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public void initialize() {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public void assess() {
		throw new UnsupportedOperationException("issue 3");
	}

	@Override
	public void report() {
		throw new UnsupportedOperationException("issue 3");
	}
}
