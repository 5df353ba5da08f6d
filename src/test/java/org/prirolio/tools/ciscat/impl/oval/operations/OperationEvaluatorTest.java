/*
 * Checks that OperationEvaluator applies an OVAL operation to an actual and an expected value
 * according to the datatype. It covers two ways of calling it: string operation and datatype
 * names, and the schema-version overload taking an OperationEnumeration that returns a
 * ResultEnumeration directly.
 */
package org.prirolio.tools.ciscat.impl.oval.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.mitre.oval.xmlSchema.ovalCommon5.OperationEnumeration;
import org.mitre.oval.xmlSchema.ovalResults5.ResultEnumeration;

/**
 * OVAL operations by datatype, and the schema version comparison the benchmark factory relies on.
 */
class OperationEvaluatorTest {
	private final OperationEvaluator e = new OperationEvaluator();

	/**
	 * Compares the result by its string form, so expected outcomes are written as "true", "false"
	 * or "error".
	 */
	private String op(String actual, String expected, String operation, String datatype) {
		return e.evaluate(actual, expected, operation, datatype).toString();
	}

	@Test
	void schemaVersionsCompareAsVersions() {
		// Versions are compared component by component, so 10 against 8 makes 5.10.1 greater and
		// "less than or equal" false. 5.11 equals 5.11.0, so a missing component counts as equal
		// to zero. An empty actual value gives error.
		assertEquals(ResultEnumeration.FALSE, e.evaluate("5.10.1", "5.8", OperationEnumeration.LESS_THAN_OR_EQUAL));
		assertEquals(ResultEnumeration.TRUE, e.evaluate("5.10.1", "5.11", OperationEnumeration.LESS_THAN_OR_EQUAL));
		assertEquals(ResultEnumeration.TRUE, e.evaluate("5.11", "5.11.0", OperationEnumeration.LESS_THAN_OR_EQUAL));
		assertEquals(ResultEnumeration.ERROR, e.evaluate("", "5.4", OperationEnumeration.LESS_THAN_OR_EQUAL));
	}

	@Test
	void datatypes() {
		// The same pair "10" and "9" is compared numerically as int and by component as version;
		// 10 is not below 9 either way.
		assertEquals("true", op("10", "9", "greater than", "int"));
		assertEquals("false", op("10", "9", "less than", "version"));
		// As float, 1.50 equals 1.5, and 1.5 is not below 1.25, as it would be under a
		// character-wise comparison.
		assertEquals("true", op("1.50", "1.5", "equals", "float"));
		assertEquals("false", op("1.5", "1.25", "less than", "float"));
		// As boolean, "1" is expected to equal "true".
		assertEquals("true", op("1", "true", "equals", "boolean"));
		// An operation the datatype does not support, or an actual value that does not parse as
		// the datatype, gives error.
		assertEquals("error", op("a", "b", "less than", "string"));
		assertEquals("error", op("x", "1", "equals", "int"));
		// Version parts such as rc1 and rc2 also order, and rc1 comes first.
		assertEquals("true", op("6.1.0-rc1", "6.1.0-rc2", "less than", "version"));
		// Only the case insensitive operation ignores case. Plain equals is case-sensitive, so
		// "not equal" holds for Linux against linux.
		assertEquals("true", op("Linux", "linux", "case insensitive equals", "string"));
		assertEquals("false", op("Linux", "linux", "equals", "string"));
		assertEquals("true", op("Linux", "linux", "not equal", "string"));
		// Pattern match finds the regular expression within the actual value. A pattern that does
		// not compile, such as a lone "(", gives error.
		assertEquals("true", op("root:x:0", "^root:", "pattern match", "string"));
		assertEquals("error", op("a", "(", "pattern match", "string"));
		// Bitwise and: 6 & 2 = 2, which equals the expected 2, so true.
		assertEquals("true", op("6", "2", "bitwise and", "int"));
	}
}
