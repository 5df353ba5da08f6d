package org.prirolio.tools.ciscat.util;

/**
 * A benchmark the inventory selects for this target: its file (relative to the home directory),
 * its id and its level-1 and level-2 profiles (null when it names none).
 */
public class BenchmarkEntry {
	private final String path;
	private final String name;
	private final String level1Profile;
	private final String level2Profile;

	public BenchmarkEntry(String path, String name, String level1Profile, String level2Profile) {
		this.path = path;
		this.name = name;
		this.level1Profile = level1Profile;
		this.level2Profile = level2Profile;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return name + " (" + path + ")";
	}

	public String getLevel1Profile() {
		return level1Profile;
	}

	public String getLevel2Profile() {
		return level2Profile;
	}
}
