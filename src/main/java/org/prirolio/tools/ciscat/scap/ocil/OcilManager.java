package org.prirolio.tools.ciscat.scap.ocil;

import gov.nist.scap.schema.ocil.x20.OCILType;

/**
 * The OCIL questionnaires of the benchmarks being assessed and their known answers.
 */
public final class OcilManager {
	private static final OcilManager instance = new OcilManager();

	public static OcilManager getInstance() {
		return instance;
	}

	public void load(OCILType ocil) {
		throw new UnsupportedOperationException("issue 5");
	}

}
