package org.prirolio.tools.ciscat.xccdf12.checklist;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The documents of a standalone XCCDF 1.2 benchmark's components, keyed by role ("oval",
 * "cpe-oval", "cpe", "patches"), with the href each was found under, and its tailoring.
 */
public class CollectionData {
	/** "tailoring" to the tailoring document, when there is one. */
	public final ConcurrentHashMap documents = new ConcurrentHashMap();
	/** "tailoring" to the tailoring file's href. */
	public final ConcurrentHashMap tailoringHrefs = new ConcurrentHashMap();
	private final ConcurrentHashMap components = new ConcurrentHashMap();
	private final ConcurrentHashMap hrefs = new ConcurrentHashMap();

	/** Component role to its document node. */
	public ConcurrentHashMap getDocuments() {
		return components;
	}

	/** Component role to the href it was found under. */
	public ConcurrentHashMap getHrefs() {
		return hrefs;
	}
}
