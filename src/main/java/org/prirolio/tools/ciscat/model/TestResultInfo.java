package org.prirolio.tools.ciscat.model;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * What the dashboard keeps of one XML report: target, benchmark, profile, end time, score and the
 * rule results (result name, e.g. "fail", to a map of rule id to rule title).
 */
public class TestResultInfo {
	public String file;
	public String name;
	public String target;
	public String targetAddress;
	public String benchmarkId;
	public String version;
	public String title;
	public String profileId;
	public String profileTitle;
	public String score;
	public Date endTime;
	public LinkedHashMap results = new LinkedHashMap();
}
