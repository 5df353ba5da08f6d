package org.prirolio.tools.ciscat.scap.checklist;

import gov.nist.checklists.xccdf.x11.CheckContentRefType;
import gov.nist.checklists.xccdf.x11.CheckExportType;
import gov.nist.checklists.xccdf.x11.CheckType;
import gov.nist.checklists.xccdf.x11.ResultEnumType;
import gov.nist.checklists.xccdf.x11.RuleResultType;
import gov.nist.checklists.xccdf.x11.RuleType;
import gov.nist.checklists.xccdf.x11.TestResultType;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.prirolio.tools.ciscat.impl.engine.ChecklistRegistry;
import org.prirolio.tools.ciscat.scap.checklist.registry.ScapRegistry;
import org.prirolio.tools.ciscat.scap.ocil.OcilManager;
import org.prirolio.tools.ciscat.util.XmlNamespaces;

/**
 * A rule of an XCCDF 1.1 benchmark as a profile selects it, evaluated through the first of its
 * checks whose system is known: an OVAL definition (with the check-exports as external variables)
 * or an OCIL questionnaire. A rule without such a check is not checked; one not selected is
 * not evaluated.
 */
public class ScapRule {
	public static final String OCIL_SYSTEM = "http://scap.nist.gov/schema/ocil/2";

	private final Scap11ChecklistImpl checklist;
	private final RuleType rule;
	private final boolean selected;
	private ResultEnumType.Enum result = ResultEnumType.NOTCHECKED;
	private RuleResultType ruleResult;

	public ScapRule(Scap11ChecklistImpl checklist, RuleType rule, boolean selected) {
		this.checklist = checklist;
		this.rule = rule;
		this.selected = selected;
	}

	public String getTitle() {
		return rule.sizeOfTitleArray() > 0 ? rule.getTitleArray(0).getStringValue() : rule.getId();
	}

	public boolean isSelected() {
		return selected;
	}

	/** Adds this rule's rule-result to the TestResult; its result is set with setResult. */
	public void populateResult(TestResultType testResult) {
		ruleResult = testResult.addNewRuleResult();
		ruleResult.setIdref(rule.getId());
		ruleResult.setTime(new GregorianCalendar());
		ruleResult.setSeverity(rule.getSeverity());
		ruleResult.setWeight(rule.getWeight());
		ruleResult.setIdentArray(rule.getIdentArray());
	}

	public void evaluate() {
		if (!selected) {
			result = ResultEnumType.NOTSELECTED;
			return;
		}
		for (CheckType check : rule.getCheckArray()) {
			String name = null;
			for (CheckContentRefType ref : check.getCheckContentRefArray()) {
				name = name == null ? ref.getName() : name;
			}
			if (XmlNamespaces.OVAL_DEFINITIONS.equals(check.getSystem())) {
				Map<String, String> exports = new HashMap<>();
				for (CheckExportType export : check.getCheckExportArray()) {
					ScapValue value = (ScapValue) ScapRegistry.getInstance().getValue(checklist.getId(), export.getValueId());
					if (value != null && value.getValue() != null) {
						exports.put(export.getExportName(), value.getValue());
					}
				}
				// An XCCDF 1.1 check has no negate attribute.
				result = name == null ? ResultEnumType.NOTCHECKED : ResultEnumType.Enum.forString(ChecklistRegistry.getInstance().evaluateCheck(name, exports, false));
				return;
			}
			if (OCIL_SYSTEM.equals(check.getSystem())) {
				result = name == null ? ResultEnumType.NOTCHECKED : ResultEnumType.Enum.forString(OcilManager.getInstance().evaluate(name));
				return;
			}
		}
		result = ResultEnumType.NOTCHECKED;
	}

	public ResultEnumType.Enum getResult() {
		return result;
	}

	public void setResult(ResultEnumType.Enum result) {
		this.result = result;
		ruleResult.setResult(result);
	}
}
