package org.prirolio.tools.ciscat.scap.checklist;

import gov.nist.checklists.xccdf.x11.ValueOperatorType;
import org.prirolio.tools.ciscat.core.InteractiveValue;

/**
 * A Value of an XCCDF 1.1 benchmark: its selectors, its current value and its interactive form.
 */
public class ScapValue {
	public String getId() {
		throw new UnsupportedOperationException("issue 5");
	}

	public String getValue() {
		throw new UnsupportedOperationException("issue 5");
	}

	public void setValue(String value) {
		throw new UnsupportedOperationException("issue 5");
	}

	public boolean isInteractive() {
		throw new UnsupportedOperationException("issue 5");
	}

	public void refine(String selector, ValueOperatorType.Enum operator) {
		throw new UnsupportedOperationException("issue 5");
	}

	public void refine(InteractiveValue value) {
		throw new UnsupportedOperationException("issue 5");
	}

	public InteractiveValue getInteractiveValue() {
		throw new UnsupportedOperationException("issue 5");
	}

}
