package org.prirolio.tools.ciscat.impl.scap12;

import org.mitre.cpe.dictionary.x20.ListType;
import org.mitre.oval.xmlSchema.ovalResults5.ResultEnumeration;

/**
 * A CPE dictionary: platform names and the OVAL checks that tell whether the target is one.
 */
public class CpeDictionary {
	private final ListType list;

	public CpeDictionary(ListType list) {
		this.list = list;
	}

	public CpeDictionary(ListType list, byte kind) {
		this(list);
	}

	/** Whether the target is the platform named: TRUE or FALSE by the item's check, UNKNOWN without one. */
	public ResultEnumeration.Enum evaluate(String cpeName) {
		throw new UnsupportedOperationException("issue 3");
	}

	public void load() {
		throw new UnsupportedOperationException("issue 4");
	}

}
