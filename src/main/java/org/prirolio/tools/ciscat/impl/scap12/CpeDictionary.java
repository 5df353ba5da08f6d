package org.prirolio.tools.ciscat.impl.scap12;

import org.mitre.cpe.dictionary.x20.ListType;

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

	public void load() {
		throw new UnsupportedOperationException("issue 4");
	}

}
