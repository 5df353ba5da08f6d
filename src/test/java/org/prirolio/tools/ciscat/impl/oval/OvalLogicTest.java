/*
 * Checks how OvalLogic combines child results under an operator, how its existence check judges an
 * item count, and how it negates a result. Each assertion gives the inputs as strings and compares
 * the result string the code is expected to return.
 */
package org.prirolio.tools.ciscat.impl.oval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The OVAL truth tables behind criteria, checks, state operators and existence checks.
 */
class OvalLogicTest {

	/**
	 * Passes the operator and the child results on as a fixed list, so each assertion reads as the
	 * operator followed by its children.
	 */
	private static String c(String op, String... results) {
		return OvalLogic.combine(op, List.of(results));
	}

	@Test
	void operators() {
		// A single false decides AND even beside an error. With no false present, the next case
		// expects error to outrank unknown.
		assertEquals("false", c("AND", "true", "error", "false"));
		assertEquals("error", c("AND", "true", "error", "unknown"));
		// Not applicable children are expected to drop out of AND, and a lone not applicable child
		// is expected to stay not applicable.
		assertEquals("true", c("AND", "true", "not applicable"));
		assertEquals("true", c("OR", "error", "true"));
		assertEquals("unknown", c("OR", "false", "unknown", "not evaluated"));
		// ONE is true for exactly one true. Two trues give false even with an error present, while
		// one true plus an error gives error. XOR follows the count of trues, so two give false
		// and three give true.
		assertEquals("true", c("ONE", "true", "false", "false"));
		assertEquals("false", c("ONE", "true", "true", "error"));
		assertEquals("error", c("ONE", "true", "error"));
		assertEquals("false", c("XOR", "true", "true"));
		assertEquals("true", c("XOR", "true", "true", "true"));
		assertEquals("not applicable", c("AND", "not applicable"));
		assertEquals("true", c("none satisfy", "false", "false"));
		assertEquals("false", c("none satisfy", "false", "true", "error"));
		// An operator name the code does not know is expected to give error rather than a truth
		// value.
		assertEquals("error", c("nonsense", "true"));
	}

	@Test
	void existenceAndNegation() {
		// The arguments are the check name, the number of items found and a flag. With the flag
		// true, at_least_one_exists is expected to give error even though the count is zero.
		assertEquals("true", OvalLogic.existence("none_exist", 0, false));
		assertEquals("false", OvalLogic.existence("only_one_exists", 2, false));
		assertEquals("error", OvalLogic.existence("at_least_one_exists", 0, true));
		assertEquals("false", OvalLogic.existence("all_exist", 0, false));
		assertEquals("true", OvalLogic.existence("any_exist", 0, false));
		// Negation flips true to false but leaves error unchanged.
		assertEquals("false", OvalLogic.negate("true", true));
		assertEquals("error", OvalLogic.negate("error", true));
	}
}
