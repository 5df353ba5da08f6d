/*
 * Turns an XCCDF 1.2 profile into what an assessment applies: the Value items it sets or refines,
 * grouped by kind, and a map from each benchmark rule id to a ScapRule with its final selected
 * flag. The getters return nothing useful until initialize() has run, and each call to
 * initialize() clears and rebuilds them. initialize() first gathers selections and value items
 * through collect(), which walks the "extends" chain so that ancestors come first and the
 * profile's own items override them. It then fills the rule map through addRules(), which descends
 * the benchmark's groups.
 */
package org.prirolio.tools.ciscat.impl.scap12;

import gov.nist.checklists.xccdf.x12.BenchmarkDocument;
import gov.nist.checklists.xccdf.x12.GroupType;
import gov.nist.checklists.xccdf.x12.ProfileRefineValueType;
import gov.nist.checklists.xccdf.x12.ProfileSelectType;
import gov.nist.checklists.xccdf.x12.ProfileSetComplexValueType;
import gov.nist.checklists.xccdf.x12.ProfileSetValueType;
import gov.nist.checklists.xccdf.x12.ProfileType;
import gov.nist.checklists.xccdf.x12.RuleType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.xmlbeans.XmlObject;
import org.prirolio.tools.ciscat.model.Profile;

/**
 * A profile of an XCCDF 1.2 benchmark or of its tailoring: its values and the rules it selects.
 */
public class ScapProfile implements Profile {
	/** How deep "extends" is followed; a profile extending itself ends there. */
	private static final int MAX_EXTENDS = 16;

	protected final BenchmarkDocument.Benchmark benchmark;
	protected final ProfileType profile;
	protected final boolean tailored;
	/**
	 * Rule id to ScapRule; it is filled by initialize().
	 */
	private final ConcurrentHashMap ruleMap = new ConcurrentHashMap();
	/**
	 * The resolved items split by kind, in the order the last item on each Value was set.
	 */
	private final ArrayList setValues = new ArrayList();
	private final ArrayList setComplexValues = new ArrayList();
	private final ArrayList refineValues = new ArrayList();

	public ScapProfile(Scap12Checklist checklist, ProfileType profile) {
		this(checklist.getBenchmark(), profile, false);
	}

	public ScapProfile(Scap12Checklist checklist, ProfileType profile, boolean tailored) {
		this(checklist.getBenchmark(), profile, tailored);
	}

	protected ScapProfile(BenchmarkDocument.Benchmark benchmark, ProfileType profile, boolean tailored) {
		this.benchmark = benchmark;
		this.profile = profile;
		this.tailored = tailored;
	}

	@Override
	public String getId() {
		return profile.getId();
	}

	@Override
	public String getTitle() {
		// With no title, the profile id stands in as the title.
		return profile.sizeOfTitleArray() > 0 ? profile.getTitleArray(0).getStringValue().trim() : getId();
	}

	public boolean isTailored() {
		return tailored;
	}

	/**
	 * Resolves the profile with the benchmark profiles it extends (its own items win) and makes one
	 * rule per benchmark rule, selected when the profile (else the rule) selects it and its groups.
	 */
	public void initialize() {
		// Idref to selected; a descendant's select replaces an ancestor's, because ancestors are
		// collected first.
		Map<String, Boolean> selections = new HashMap<>();
		// Insertion order is kept. Because collect() removes before it puts, an overridden item
		// moves to the end: if the parent sets v1 and v2 and the child sets v1, the order becomes
		// v2, v1.
		Map<String, XmlObject> values = new LinkedHashMap<>();
		collect(profile, selections, values, 0);
		setValues.clear();
		setComplexValues.clear();
		refineValues.clear();
		// Only three item kinds are ever put, so anything that is not a set-value or
		// set-complex-value is a refine-value.
		for (XmlObject item : values.values()) {
			if (item instanceof ProfileSetValueType) {
				setValues.add(item);
			} else if (item instanceof ProfileSetComplexValueType) {
				setComplexValues.add(item);
			} else {
				refineValues.add(item);
			}
		}
		ruleMap.clear();
		// The benchmark's top-level rules and groups have no enclosing group, so they start as
		// selected.
		addRules(benchmark.getGroupArray(), benchmark.getRuleArray(), true, selections);
	}

	/** The items of the profile after those of its ancestors; a later item on a value replaces an earlier one. */
	private void collect(ProfileType p, Map<String, Boolean> selections, Map<String, XmlObject> values, int depth) {
		// Parents are looked up only among the benchmark's profiles. An unknown id adds no
		// ancestors, and a cycle such as A→B→A stops after 16 levels.
		if (p.isSetExtends() && depth < MAX_EXTENDS) {
			for (ProfileType parent : benchmark.getProfileArray()) {
				if (parent.getId().equals(p.getExtends())) {
					collect(parent, selections, values, depth + 1);
					break;
				}
			}
		}
		for (ProfileSelectType select : p.getSelectArray()) {
			selections.put(select.getIdref(), select.getSelected());
		}
		for (ProfileSetValueType item : p.getSetValueArray()) {
			// A plain put would keep the key's old position, which is why it is removed first.
			values.remove(item.getIdref());
			values.put(item.getIdref(), item);
		}
		for (ProfileSetComplexValueType item : p.getSetComplexValueArray()) {
			values.remove(item.getIdref());
			values.put(item.getIdref(), item);
		}
		for (ProfileRefineValueType item : p.getRefineValueArray()) {
			values.remove(item.getIdref());
			values.put(item.getIdref(), item);
		}
	}

	private void addRules(GroupType[] groups, RuleType[] rules, boolean parentSelected, Map<String, Boolean> selections) {
		for (RuleType rule : rules) {
			// A select in the profile wins over the rule's own selected attribute.
			boolean selected = selections.getOrDefault(rule.getId(), rule.getSelected());
			// A rule counts as selected only if every enclosing group is too: a rule selected
			// inside an unselected group ends up false.
			ruleMap.put(rule.getId(), new ScapRule(rule, benchmark.getId(), parentSelected && selected));
		}
		for (GroupType group : groups) {
			// The group's own selection, resolved the same way as a rule's, is passed down to
			// everything it contains.
			boolean selected = selections.getOrDefault(group.getId(), group.getSelected());
			addRules(group.getGroupArray(), group.getRuleArray(), parentSelected && selected, selections);
		}
	}

	public ConcurrentHashMap getRuleMap() {
		return ruleMap;
	}

	public ArrayList getSetValues() {
		return setValues;
	}

	public ArrayList getSetComplexValues() {
		return setComplexValues;
	}

	public ArrayList getRefineValues() {
		return refineValues;
	}

}
