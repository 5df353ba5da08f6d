package org.prirolio.tools.ciscat.impl.scap12;

import gov.nist.checklists.xccdf.x12.SelStringType;
import gov.nist.checklists.xccdf.x12.TextType;
import gov.nist.checklists.xccdf.x12.ValueOperatorType;
import gov.nist.checklists.xccdf.x12.ValueType;
import org.prirolio.tools.ciscat.core.InteractiveValue;

/**
 * A Value of an XCCDF 1.2 benchmark: its selectors, its current value as profiles, tailoring and
 * answers set it, and its interactive form.
 */
public class ValueHandler {
	private final ValueType value;
	private String current;

	/** The current value starts as the value without selector (else the first one). */
	public ValueHandler(ValueType value) {
		this.value = value;
		this.current = select(null);
		if (current == null) {
			SelStringType[] values = value.getValueArray();
			current = values.length > 0 ? values[0].getStringValue() : "";
		}
	}

	/** The value the selector names (null: the one without selector); null when there is none. */
	private String select(String selector) {
		for (SelStringType v : value.getValueArray()) {
			if (selector == null ? v.getSelector() == null : selector.equals(v.getSelector())) {
				return v.getStringValue();
			}
		}
		return null;
	}

	public String getId() {
		return value.getId2();
	}

	public String getValue() {
		return current;
	}

	public void setValue(String value) {
		current = value;
	}

	public void setComplexValue(String[] items) {
		current = String.join(",", items);
	}

	/** Chooses the value of the selector; an unknown selector keeps the current one. */
	public void refine(String selector, ValueOperatorType.Enum operator) {
		String selected = selector == null ? null : select(selector);
		if (selected != null) {
			current = selected;
		}
	}

	public boolean isInteractive() {
		return value.getInteractive();
	}

	/** The value as asked of the user: id, title, question and the current value as default. */
	public InteractiveValue toInteractiveValue() {
		InteractiveValue iv = new InteractiveValue();
		iv.setId(getId());
		iv.setTitle(text(value.getTitleArray()));
		iv.setQuestion(text(value.getQuestionArray()));
		iv.setDefaultValue(current);
		return iv;
	}

	/** A non-empty answer becomes the current value. */
	public void applyInteractiveValue(InteractiveValue answer) {
		String given = answer.getUserValue();
		if (given != null && given.length() > 0) {
			current = given;
		}
	}

	private static String text(TextType[] texts) {
		return texts.length > 0 ? texts[0].getStringValue().trim() : null;
	}
}
