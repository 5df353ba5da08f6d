package org.prirolio.tools.ciscat.scap.checklist;

import gov.nist.checklists.xccdf.x11.SelStringType;
import gov.nist.checklists.xccdf.x11.ValueOperatorType;
import gov.nist.checklists.xccdf.x11.ValueType;

import org.prirolio.tools.ciscat.core.InteractiveValue;

/**
 * A Value of an XCCDF 1.1 benchmark: its selectors, its current value and its interactive form.
 * The current value starts as the value element without selector (else the first one).
 */
public class ScapValue {
	private final ValueType value;
	private String current;
	private InteractiveValue interactiveValue;

	public ScapValue(ValueType value) {
		this.value = value;
		this.current = select(null);
	}

	/** The value element with the selector, or with none for a null selector; null when there is none. */
	private String select(String selector) {
		SelStringType[] values = value.getValueArray();
		for (SelStringType v : values) {
			if (selector == null ? !v.isSetSelector() : selector.equals(v.getSelector())) {
				return v.getStringValue();
			}
		}
		return selector == null && values.length > 0 ? values[0].getStringValue() : null;
	}

	public String getId() {
		return value.getId2();
	}

	public String getValue() {
		return current;
	}

	public void setValue(String value) {
		this.current = value;
	}

	public boolean isInteractive() {
		return value.getInteractive();
	}

	/**
	 * Takes the value of the selector's value element, when there is one; the operator is kept in
	 * the content only, as OVAL exports carry values alone.
	 */
	public void refine(String selector, ValueOperatorType.Enum operator) {
		String selected = select(selector);
		if (selected != null) {
			current = selected;
		}
	}

	/** Takes the answer, when one was given. */
	public void refine(InteractiveValue answer) {
		if (answer.getUserValue() != null && answer.getUserValue().length() > 0) {
			current = answer.getUserValue();
		}
	}

	/** The question for this value, its default the current value when first asked for. */
	public InteractiveValue getInteractiveValue() {
		if (interactiveValue == null) {
			interactiveValue = new InteractiveValue();
			interactiveValue.setId(getId());
			interactiveValue.setTitle(value.sizeOfTitleArray() > 0 ? value.getTitleArray(0).getStringValue() : getId());
			interactiveValue.setQuestion(value.sizeOfQuestionArray() > 0 ? value.getQuestionArray(0).getStringValue() : null);
			interactiveValue.setDefaultValue(current);
		}
		return interactiveValue;
	}
}
