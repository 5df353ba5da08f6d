package org.prirolio.tools.ciscat.util.loader;

import org.prirolio.tools.ciscat.scap.checklist.Scap11ChecklistImpl;

/**
 * Finds the components an XCCDF 1.1 checklist's checks point at, beside the benchmark.
 */
public final class ComponentLoader {
	private static final ComponentLoader instance = new ComponentLoader();

	public static ComponentLoader getInstance() {
		return instance;
	}

	public void load(Scap11ChecklistImpl checklist) {
		throw new UnsupportedOperationException("issue 5");
	}

}
