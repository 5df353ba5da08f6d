package org.prirolio.tools.ciscat.impl.scap12;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mitre.cpe.dictionary.x20.CheckType;
import org.mitre.cpe.dictionary.x20.ItemType;
import org.mitre.cpe.dictionary.x20.ListType;
import org.mitre.oval.xmlSchema.ovalResults5.ResultEnumeration;
import org.prirolio.tools.ciscat.impl.engine.ChecklistRegistry;
import org.prirolio.tools.ciscat.util.XmlNamespaces;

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

	/** Platform name to its result in this assessment. */
	private final Map<String, ResultEnumeration.Enum> results = new ConcurrentHashMap<>();

	/** Whether the target is the platform named: TRUE or FALSE by the item's check, UNKNOWN without one. */
	public ResultEnumeration.Enum evaluate(String cpeName) {
		return results.computeIfAbsent(cpeName, this::check);
	}

	private ResultEnumeration.Enum check(String cpeName) {
		for (ItemType item : list == null ? new ItemType[0] : list.getCpeItemArray()) {
			if (item.getName().equals(cpeName)) {
				for (CheckType check : item.getCheckArray()) {
					if (XmlNamespaces.OVAL_DEFINITIONS.equals(check.getSystem())) {
						return ChecklistRegistry.getInstance().evaluateDefinition(check.getStringValue().trim(), Collections.emptyMap());
					}
				}
			}
		}
		return ResultEnumeration.UNKNOWN;
	}

	/** Readies the dictionary for an assessment: each platform is checked once, afresh. */
	public void load() {
		results.clear();
	}

}
