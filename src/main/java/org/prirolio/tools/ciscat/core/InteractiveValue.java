package org.prirolio.tools.ciscat.core;

/**
 * A benchmark value whose setting is asked of the user: shown by its question, title or id with
 * its default, answered on the console, from a properties file or in the wizard.
 */
public class InteractiveValue {
	private String id;
	private String title;
	private String question;
	private String defaultValue;
	private String userValue;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getUserValue() {
		return userValue;
	}

	public void setUserValue(String userValue) {
		this.userValue = userValue;
	}
}
