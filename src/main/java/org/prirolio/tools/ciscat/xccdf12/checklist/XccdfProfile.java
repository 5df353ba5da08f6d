package org.prirolio.tools.ciscat.xccdf12.checklist;

import gov.nist.checklists.xccdf.x12.ProfileType;
import org.prirolio.tools.ciscat.impl.scap12.ScapProfile;

/**
 * A profile of a standalone XCCDF 1.2 benchmark or of its tailoring.
 */
public class XccdfProfile extends ScapProfile {
	public XccdfProfile(Xccdf12Checklist checklist, ProfileType profile) {
		super(checklist.getBenchmark(), profile, false);
	}

	public XccdfProfile(Xccdf12Checklist checklist, ProfileType profile, boolean tailored) {
		super(checklist.getBenchmark(), profile, tailored);
	}
}
