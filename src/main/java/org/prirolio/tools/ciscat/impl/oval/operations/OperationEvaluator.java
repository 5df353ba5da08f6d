package org.prirolio.tools.ciscat.impl.oval.operations;

import java.math.BigDecimal;
import java.util.regex.Pattern;

import org.mitre.oval.xmlSchema.ovalCommon5.OperationEnumeration;
import org.mitre.oval.xmlSchema.ovalResults5.ResultEnumeration;

/**
 * OVAL operations on values: equality, pattern match, ordering of numbers and versions. A value
 * that does not parse as its datatype, or an operation the datatype does not have, gives ERROR.
 */
public class OperationEvaluator {

	/**
	 * Compares without a datatype: equality as strings, ordering as versions (dotted numbers),
	 * which is how schema versions such as "5.10.1" and "5.11" are compared.
	 */
	public ResultEnumeration.Enum evaluate(String actual, String expected, OperationEnumeration.Enum operation) {
		String op = operation == null ? "equals" : operation.toString();
		return evaluate(actual, expected, op, op.contains("than") ? "version" : "string");
	}

	/** Compares the actual value to the expected one with an OVAL operation and datatype. */
	public ResultEnumeration.Enum evaluate(String actual, String expected, String operation, String datatype) {
		if (actual == null || expected == null) {
			return ResultEnumeration.ERROR;
		}
		try {
			switch (operation) {
			case "case insensitive equals":
				return result(actual.equalsIgnoreCase(expected));
			case "case insensitive not equal":
				return result(!actual.equalsIgnoreCase(expected));
			case "pattern match":
				return result(Pattern.compile(expected).matcher(actual).find());
			case "bitwise and":
				return result((Long.parseLong(actual) & Long.parseLong(expected)) == Long.parseLong(expected));
			case "bitwise or":
				return result((Long.parseLong(actual) | Long.parseLong(expected)) == Long.parseLong(expected));
			default:
				break;
			}
			String type = datatype == null ? "string" : datatype;
			int order = compare(actual, expected, type);
			if (operation.equals("equals") || operation.equals("not equal")) {
				return result((order == 0) == operation.equals("equals"));
			}
			if (type.equals("string") || type.equals("boolean")) {
				// strings and booleans have no order
				return ResultEnumeration.ERROR;
			}
			switch (operation) {
			case "greater than":
				return result(order > 0);
			case "greater than or equal":
				return result(order >= 0);
			case "less than":
				return result(order < 0);
			case "less than or equal":
				return result(order <= 0);
			default:
				return ResultEnumeration.ERROR;
			}
		} catch (RuntimeException e) {
			// an unparsable number or pattern
			return ResultEnumeration.ERROR;
		}
	}

	/** Order of two values of a datatype; for strings and booleans 0 when equal, else 1. */
	private static int compare(String actual, String expected, String datatype) {
		switch (datatype) {
		case "int":
			return Long.compare(Long.parseLong(actual.trim()), Long.parseLong(expected.trim()));
		case "float":
			return new BigDecimal(actual.trim()).compareTo(new BigDecimal(expected.trim()));
		case "boolean":
			return bool(actual) == bool(expected) ? 0 : 1;
		case "version":
		case "evr_string":
		case "debian_evr_string":
			return compareVersions(actual, expected);
		default:
			return actual.equals(expected) ? 0 : 1;
		}
	}

	private static boolean bool(String value) {
		String v = value.trim();
		if (v.equals("1") || v.equalsIgnoreCase("true")) {
			return true;
		}
		if (v.equals("0") || v.equalsIgnoreCase("false")) {
			return false;
		}
		throw new IllegalArgumentException("not a boolean: " + value);
	}

	/** Segment by segment (split at non-alphanumerics), numerically where both are numbers; missing segments count as 0. */
	static int compareVersions(String a, String b) {
		if (a.isBlank() || b.isBlank()) {
			throw new IllegalArgumentException("no version");
		}
		String[] x = a.trim().split("[^A-Za-z0-9]+");
		String[] y = b.trim().split("[^A-Za-z0-9]+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String s = i < x.length ? x[i] : "0";
			String t = i < y.length ? y[i] : "0";
			int c = s.matches("\\d+") && t.matches("\\d+") ? new BigDecimal(s).compareTo(new BigDecimal(t)) : s.compareTo(t);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static ResultEnumeration.Enum result(boolean b) {
		return b ? ResultEnumeration.TRUE : ResultEnumeration.FALSE;
	}
}
