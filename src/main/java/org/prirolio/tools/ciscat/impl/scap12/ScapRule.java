package org.prirolio.tools.ciscat.impl.scap12;

import gov.nist.checklists.xccdf.x12.ResultEnumType;
import gov.nist.checklists.xccdf.x12.RoleEnumType;
import gov.nist.checklists.xccdf.x12.TestResultType;

/**
 * A rule of an XCCDF 1.2 benchmark as a profile selects it, evaluated through its check.
 */
public class ScapRule {
	public String getId() {
		throw new UnsupportedOperationException("issue 4");
	}

	public String getTitle() {
		throw new UnsupportedOperationException("issue 4");
	}

	public boolean isSelected() {
		throw new UnsupportedOperationException("issue 4");
	}

	public Integer getWeight() {
		throw new UnsupportedOperationException("issue 4");
	}

	public RoleEnumType.Enum getRole() {
		throw new UnsupportedOperationException("issue 4");
	}

	public boolean appliesTo(String benchmarkId) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void setTestResult(TestResultType testResult) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void prepare() {
		throw new UnsupportedOperationException("issue 4");
	}

	public ResultEnumType.Enum evaluate() {
		throw new UnsupportedOperationException("issue 4");
	}

	public void setResult(ResultEnumType.Enum result) {
		throw new UnsupportedOperationException("issue 4");
	}

	public ResultEnumType.Enum getResult() {
		throw new UnsupportedOperationException("issue 4");
	}

	public String getResultMessage() {
		throw new UnsupportedOperationException("issue 4");
	}

}
