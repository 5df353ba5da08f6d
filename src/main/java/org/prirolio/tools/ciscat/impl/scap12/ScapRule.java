package org.prirolio.tools.ciscat.impl.scap12;

import gov.nist.checklists.xccdf.x12.CheckContentRefType;
import gov.nist.checklists.xccdf.x12.CheckExportType;
import gov.nist.checklists.xccdf.x12.CheckType;
import gov.nist.checklists.xccdf.x12.ResultEnumType;
import gov.nist.checklists.xccdf.x12.RoleEnumType;
import gov.nist.checklists.xccdf.x12.RuleResultType;
import gov.nist.checklists.xccdf.x12.RuleType;
import gov.nist.checklists.xccdf.x12.TestResultType;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import org.prirolio.tools.ciscat.impl.engine.ChecklistRegistry;
import org.prirolio.tools.ciscat.impl.scap12.values.ValueRegistry;
import org.prirolio.tools.ciscat.util.XmlNamespaces;

/**
 * A rule of an XCCDF 1.2 benchmark as a profile selects it, evaluated through its check.
 */
public class ScapRule {
	private final RuleType rule;
	private final String benchmarkId;
	private final boolean selected;
	private TestResultType testResult;
	private CheckType check;
	private ResultEnumType.Enum result;
	private String message;

	public ScapRule(RuleType rule, String benchmarkId, boolean selected) {
		this.rule = rule;
		this.benchmarkId = benchmarkId;
		this.selected = selected;
	}

	public String getId() {
		return rule.getId();
	}

	public String getTitle() {
		return rule.sizeOfTitleArray() > 0 ? rule.getTitleArray(0).getStringValue().trim() : getId();
	}

	public boolean isSelected() {
		return selected;
	}

	public Integer getWeight() {
		return Integer.valueOf(rule.getWeight().intValue());
	}

	public RoleEnumType.Enum getRole() {
		return rule.getRole();
	}

	public boolean appliesTo(String benchmarkId) {
		return this.benchmarkId.equals(benchmarkId);
	}

	public void setTestResult(TestResultType testResult) {
		this.testResult = testResult;
	}

	public void prepare() {
		check = null;
		result = null;
		message = "";
	}

	/**
	 * Not selected, not applicable (no platform of the rule applies), not checked (role
	 * "unchecked", or no OVAL check with a definition name), else the result of the first OVAL
	 * check: its definition evaluated with the exported values as external variables, negated when
	 * the check says so.
	 */
	public ResultEnumType.Enum evaluate() {
		if (!selected) {
			return ResultEnumType.NOTSELECTED;
		}
		if (ValueRegistry.getInstance().evaluatePlatforms(rule.getPlatformArray()) != ResultEnumType.PASS) {
			message = "The rule's platform does not apply to the target";
			return ResultEnumType.NOTAPPLICABLE;
		}
		if (getRole() == RoleEnumType.UNCHECKED) {
			return ResultEnumType.NOTCHECKED;
		}
		for (CheckType candidate : rule.getCheckArray()) {
			if (XmlNamespaces.OVAL_DEFINITIONS.equals(candidate.getSystem())) {
				for (CheckContentRefType ref : candidate.getCheckContentRefArray()) {
					if (ref.getName() != null) {
						check = candidate;
						message = ref.getHref() + " " + ref.getName();
						return ResultEnumType.Enum.forString(ChecklistRegistry.getInstance().evaluateCheck(ref.getName(), exports(candidate), candidate.getNegate()));
					}
				}
			}
		}
		message = "The rule has no check of a known system";
		return ResultEnumType.NOTCHECKED;
	}

	/** Export name to the current value of the exported XCCDF value. */
	private Map<String, String> exports(CheckType candidate) {
		Map<String, String> externals = new HashMap<>();
		for (CheckExportType export : candidate.getCheckExportArray()) {
			ValueHandler value = ValueRegistry.getInstance().getValueHandler(benchmarkId, export.getValueId());
			if (value != null) {
				externals.put(export.getExportName(), value.getValue());
			}
		}
		return externals;
	}

	/** Keeps the result and writes the rule's rule-result into the test result. */
	public void setResult(ResultEnumType.Enum result) {
		this.result = result;
		if (testResult != null) {
			RuleResultType rr = testResult.addNewRuleResult();
			rr.setIdref(getId());
			rr.setRole(getRole());
			rr.setSeverity(rule.getSeverity());
			rr.setWeight(rule.getWeight());
			rr.setTime(new GregorianCalendar());
			rr.setResult(result);
			if (check != null) {
				rr.addNewCheck().set(check);
			}
		}
	}

	public ResultEnumType.Enum getResult() {
		return result;
	}

	public String getResultMessage() {
		return message;
	}

}
