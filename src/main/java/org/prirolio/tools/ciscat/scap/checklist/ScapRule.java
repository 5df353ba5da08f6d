package org.prirolio.tools.ciscat.scap.checklist;

import gov.nist.checklists.xccdf.x11.ResultEnumType;
import gov.nist.checklists.xccdf.x11.TestResultType;

/**
 * A rule of an XCCDF 1.1 benchmark as a profile selects it, evaluated through its check.
 */
public class ScapRule {
	public String getTitle() {
		throw new UnsupportedOperationException("issue 5");
	}

	public boolean isSelected() {
		throw new UnsupportedOperationException("issue 5");
	}

	public void populateResult(TestResultType testResult) {
		throw new UnsupportedOperationException("issue 5");
	}

	public void evaluate() {
		throw new UnsupportedOperationException("issue 5");
	}

	public ResultEnumType.Enum getResult() {
		throw new UnsupportedOperationException("issue 5");
	}

	public void setResult(ResultEnumType.Enum result) {
		throw new UnsupportedOperationException("issue 5");
	}

}
