package org.prirolio.tools.ciscat.impl.oval;

import java.util.Collection;

/**
 * The OVAL truth tables: operators (AND, OR, ONE, XOR) and checks (all, at least one, only one,
 * none satisfy) over several results, existence checks over collected items, and negation.
 * Results are the OVAL result strings ("true", "false", "error", ...).
 */
public final class OvalLogic {
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String ERROR = "error";
	public static final String UNKNOWN = "unknown";
	public static final String NOT_EVALUATED = "not evaluated";
	public static final String NOT_APPLICABLE = "not applicable";

	private OvalLogic() {
	}

	/**
	 * Combines results with an operator or a check; "not applicable" results are left out, and
	 * nothing else left gives "not applicable".
	 */
	public static String combine(String operator, Collection<String> results) {
		int t = 0, f = 0, e = 0, u = 0, ne = 0;
		for (String r : results) {
			switch (r) {
			case TRUE: t++; break;
			case FALSE: f++; break;
			case ERROR: e++; break;
			case UNKNOWN: u++; break;
			case NOT_EVALUATED: ne++; break;
			default: break;
			}
		}
		if (t + f + e + u + ne == 0) {
			return NOT_APPLICABLE;
		}
		String other = e > 0 ? ERROR : u > 0 ? UNKNOWN : ne > 0 ? NOT_EVALUATED : null;
		switch (operator) {
		case "AND":
		case "all":
			return f > 0 ? FALSE : other != null ? other : TRUE;
		case "OR":
		case "at least one":
			return t > 0 ? TRUE : other != null ? other : FALSE;
		case "ONE":
		case "only one":
			return t > 1 ? FALSE : other != null ? other : t == 1 ? TRUE : FALSE;
		case "XOR":
			return other != null ? other : t % 2 == 1 ? TRUE : FALSE;
		case "none satisfy":
		case "none exist":
			return t > 0 ? FALSE : other != null ? other : TRUE;
		default:
			return ERROR;
		}
	}

	/** A check_existence value over the number of items found and whether collecting them failed. */
	public static String existence(String check, int found, boolean error) {
		switch (check) {
		case "all_exist":
			return error ? ERROR : found > 0 ? TRUE : FALSE;
		case "any_exist":
			return error ? ERROR : TRUE;
		case "at_least_one_exists":
			return found > 0 ? TRUE : error ? ERROR : FALSE;
		case "none_exist":
			return found > 0 ? FALSE : error ? ERROR : TRUE;
		case "only_one_exists":
			return found > 1 ? FALSE : error ? ERROR : found == 1 ? TRUE : FALSE;
		default:
			return ERROR;
		}
	}

	/** Swaps true and false; other results stay. */
	public static String negate(String result, boolean negate) {
		if (!negate) {
			return result;
		}
		return TRUE.equals(result) ? FALSE : FALSE.equals(result) ? TRUE : result;
	}
}
