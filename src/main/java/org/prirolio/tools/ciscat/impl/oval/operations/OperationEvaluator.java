package org.prirolio.tools.ciscat.impl.oval.operations;

import org.mitre.oval.xmlSchema.ovalCommon5.OperationEnumeration;
import org.mitre.oval.xmlSchema.ovalResults5.ResultEnumeration;

/**
 * OVAL operations on values: equality, pattern match, ordering of numbers and versions.
 */
public class OperationEvaluator {
	public ResultEnumeration.Enum evaluate(String actual, String expected, OperationEnumeration.Enum operation) {
		throw new UnsupportedOperationException("issue 3");
	}

}
