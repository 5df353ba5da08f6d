package org.prirolio.tools.ciscat.scap.checklist;

import gov.nist.checklists.xccdf.x11.ProfileType;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import org.prirolio.tools.ciscat.model.Profile;

/**
 * A profile of an XCCDF 1.1 benchmark: its values and the rules it selects.
 */
public class ScapProfile implements Profile {
	private final Scap11ChecklistImpl checklist;
	private final ProfileType profile;

	public ScapProfile(Scap11ChecklistImpl checklist, ProfileType profile) {
		this.checklist = checklist;
		this.profile = profile;
	}

	@Override
	public String getId() {
		return profile.getId();
	}

	@Override
	public String getTitle() {
		throw new UnsupportedOperationException("issue 5");
	}

	public void resolve() {
		throw new UnsupportedOperationException("issue 5");
	}

	public ConcurrentHashMap getRuleMap() {
		throw new UnsupportedOperationException("issue 5");
	}

	public ArrayList getSetValues() {
		throw new UnsupportedOperationException("issue 5");
	}

	public ArrayList getRefineValues() {
		throw new UnsupportedOperationException("issue 5");
	}

}
