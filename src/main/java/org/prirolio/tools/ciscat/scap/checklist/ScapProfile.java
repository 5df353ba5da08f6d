package org.prirolio.tools.ciscat.scap.checklist;

import gov.nist.checklists.xccdf.x11.BenchmarkDocument;
import gov.nist.checklists.xccdf.x11.GroupType;
import gov.nist.checklists.xccdf.x11.ProfileSelectType;
import gov.nist.checklists.xccdf.x11.ProfileType;
import gov.nist.checklists.xccdf.x11.RuleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.prirolio.tools.ciscat.model.Profile;

/**
 * A profile of an XCCDF 1.1 benchmark: its selections and values, after those of the profile it
 * extends (so its own come last and win), and the rules it selects.
 */
public class ScapProfile implements Profile {
	private final Scap11ChecklistImpl checklist;
	private final ProfileType profile;
	private ArrayList selects;
	private ArrayList setValues;
	private ArrayList refineValues;

	public ScapProfile(Scap11ChecklistImpl checklist, ProfileType profile) {
		this.checklist = checklist;
		this.profile = profile;
	}

	@Override
	public String getId() {
		return profile.getId();
	}

	@Override
	public String getTitle() {
		return profile.sizeOfTitleArray() > 0 ? profile.getTitleArray(0).getStringValue() : getId();
	}

	/** Gathers the settings of the extended profiles and its own; a cycle of extends ends where it closes. */
	public void resolve() {
		if (selects != null) {
			return;
		}
		selects = new ArrayList();
		setValues = new ArrayList();
		refineValues = new ArrayList();
		ScapProfile parent = profile.getExtends() == null ? null : checklist.getProfile(profile.getExtends());
		if (parent != null) {
			parent.resolve();
			selects.addAll(parent.selects);
			setValues.addAll(parent.setValues);
			refineValues.addAll(parent.refineValues);
		}
		selects.addAll(Arrays.asList(profile.getSelectArray()));
		setValues.addAll(Arrays.asList(profile.getSetValueArray()));
		refineValues.addAll(Arrays.asList(profile.getRefineValueArray()));
	}

	/** Every rule of the benchmark by id, selected when it and its groups are, as this profile says. */
	public ConcurrentHashMap getRuleMap() {
		ConcurrentHashMap rules = new ConcurrentHashMap();
		BenchmarkDocument.Benchmark benchmark = checklist.getBenchmark();
		addRules(rules, benchmark.getRuleArray(), benchmark.getGroupArray(), true);
		return rules;
	}

	private void addRules(ConcurrentHashMap rules, RuleType[] ruleTypes, GroupType[] groups, boolean selected) {
		for (RuleType rule : ruleTypes) {
			rules.put(rule.getId(), new ScapRule(checklist, rule, selected && isSelected(rule.getId(), rule.getSelected())));
		}
		for (GroupType group : groups) {
			addRules(rules, group.getRuleArray(), group.getGroupArray(), selected && isSelected(group.getId(), group.getSelected()));
		}
	}

	/** The last select of the item, else its own selection. */
	private boolean isSelected(String id, boolean own) {
		for (int i = selects.size() - 1; i >= 0; i--) {
			ProfileSelectType select = (ProfileSelectType) selects.get(i);
			if (select.getIdref().equals(id)) {
				return select.getSelected();
			}
		}
		return own;
	}

	public ArrayList getSetValues() {
		return setValues;
	}

	public ArrayList getRefineValues() {
		return refineValues;
	}
}
