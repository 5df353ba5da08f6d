package org.prirolio.tools.ciscat.model;

/**
 * A benchmark profile that a run can select.
 */
public interface Profile {

	String getId();

	String getTitle();
}
