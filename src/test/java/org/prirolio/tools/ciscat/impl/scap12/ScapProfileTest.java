/*
 * Resolves profiles of the benchmark parsed from the test data stream collection and checks the
 * outcome. It covers which rules a profile and its parent select, how a tailoring profile's set
 * value replaces the inherited refine value, and how ValueHandler applies selectors and
 * interactive answers.
 */
package org.prirolio.tools.ciscat.impl.scap12;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.nist.checklists.xccdf.x12.BenchmarkDocument;
import gov.nist.checklists.xccdf.x12.ProfileType;
import gov.nist.checklists.xccdf.x12.TailoringDocument;
import gov.nist.scap.schema.scap.source.x12.DataStreamCollectionDocument;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.prirolio.tools.ciscat.core.InteractiveValue;

/**
 * How a profile resolves on the test collection's benchmark: what it inherits, which rules it
 * selects, which value items win, and the values selectors choose.
 */
class ScapProfileTest {
	/**
	 * Parsed once before all tests and read by every test, taken from the collection's first
	 * component.
	 */
	private static BenchmarkDocument.Benchmark benchmark;

	@BeforeAll
	static void load() throws Exception {
		benchmark = DataStreamCollectionDocument.Factory.parse(ScapProfileTest.class.getResourceAsStream("/scap12/test-collection.xml"))
				.getDataStreamCollection().getComponentArray(0).getBenchmark();
	}

	/**
	 * Each profile is constructed and then initialized before the tests read its rules, values or
	 * title.
	 */
	private static ScapProfile resolve(ProfileType profile, boolean tailored) {
		ScapProfile resolved = new ScapProfile(benchmark, profile, tailored);
		resolved.initialize();
		return resolved;
	}

	/**
	 * Matches by id suffix, so the first profile whose id ends with the name is returned. An
	 * unknown name throws with that name as the message.
	 */
	private static ProfileType profile(String name) {
		for (ProfileType p : benchmark.getProfileArray()) {
			if (p.getId().endsWith(name)) {
				return p;
			}
		}
		throw new IllegalArgumentException(name);
	}

	/**
	 * Gathers the ids of selected rules with the common prefix stripped, sorted by the TreeSet.
	 * Each map value is cast to ScapRule.
	 */
	private static Set<String> selected(ScapProfile profile) {
		Set<String> ids = new TreeSet<>();
		for (Object rule : profile.getRuleMap().values()) {
			if (((ScapRule) rule).isSelected()) {
				ids.add(((ScapRule) rule).getId().replace("xccdf_org.test_rule_", ""));
			}
		}
		return ids;
	}

	@Test
	void extendedProfileSelectsItsRulesAndItsParentsOverRulesUnselectedByDefault() {
		// level1 holds 8 rules, and 7 of them are selected. level2 selects four, among them os,
		// which level1 does not select.
		ScapProfile level1 = resolve(profile("level1"), false);
		assertEquals(Set.of("root", "family", "user", "negate", "windows", "nocheck", "nouser"), selected(level1));
		assertEquals(8, level1.getRuleMap().size());
		assertEquals("Level 1", level1.getTitle());
		assertEquals(Set.of("root", "family", "user", "os"), selected(resolve(profile("level2"), false)));
	}

	@Test
	void tailoredSetValueReplacesTheInheritedRefineValue() throws Exception {
		// Resolved untailored, level2 carries one refine value. The tailoring profile is resolved
		// with tailored true, and it ends up with one set value and no refine value, while still
		// selecting nouser.
		assertEquals(1, resolve(profile("level2"), false).getRefineValues().size());
		ProfileType custom = TailoringDocument.Factory.parse(ScapProfileTest.class.getResourceAsStream("/scap12/test-tailoring.xml"))
				.getTailoring().getProfileArray(0);
		ScapProfile tailored = resolve(custom, true);
		assertEquals(1, tailored.getSetValues().size());
		assertTrue(tailored.getRefineValues().isEmpty());
		assertTrue(selected(tailored).contains("nouser"));
	}

	@Test
	void valueStartsUnselectedAndSelectorsChooseKnownValuesOnly() {
		// The benchmark's second value starts as Linux. The selector "other" switches it to
		// NotThisOs, and the unknown selector "none" leaves it unchanged.
		ValueHandler os = new ValueHandler(benchmark.getValueArray(1));
		assertEquals("Linux", os.getValue());
		os.refine("other", null);
		assertEquals("NotThisOs", os.getValue());
		os.refine("none", null);
		assertEquals("NotThisOs", os.getValue());
	}

	@Test
	void onlyANonEmptyAnswerChangesAnInteractiveValue() {
		// The first value becomes a question whose default is root. An empty answer keeps root,
		// and "daemon" replaces it.
		ValueHandler user = new ValueHandler(benchmark.getValueArray(0));
		InteractiveValue asked = user.toInteractiveValue();
		assertEquals("Which account must exist? (root)", asked.getQuestion() + " (" + asked.getDefaultValue() + ")");
		asked.setUserValue("");
		user.applyInteractiveValue(asked);
		assertEquals("root", user.getValue());
		asked.setUserValue("daemon");
		user.applyInteractiveValue(asked);
		assertEquals("daemon", user.getValue());
	}
}
