package org.prirolio.tools.ciscat.impl.scap12;

import gov.nist.checklists.xccdf.x12.ValueOperatorType;
import org.prirolio.tools.ciscat.core.InteractiveValue;

/**
 * A Value of an XCCDF 1.2 benchmark: its selectors, its current value as profiles, tailoring and
 * answers set it, and its interactive form.
 */
public class ValueHandler {
	public String getId() {
		throw new UnsupportedOperationException("issue 4");
	}

	public String getValue() {
		throw new UnsupportedOperationException("issue 4");
	}

	public void setValue(String value) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void setComplexValue(String[] items) {
		throw new UnsupportedOperationException("issue 4");
	}

	public void refine(String selector, ValueOperatorType.Enum operator) {
		throw new UnsupportedOperationException("issue 4");
	}

	public boolean isInteractive() {
		throw new UnsupportedOperationException("issue 4");
	}

	public InteractiveValue toInteractiveValue() {
		throw new UnsupportedOperationException("issue 4");
	}

	public void applyInteractiveValue(InteractiveValue value) {
		throw new UnsupportedOperationException("issue 4");
	}

}
