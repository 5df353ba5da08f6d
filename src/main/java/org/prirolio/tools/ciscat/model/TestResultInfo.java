package org.prirolio.tools.ciscat.model;

import java.util.Date;

/**
 * What the dashboard keeps of one XML report: target, benchmark, profile and end time.
 */
public class TestResultInfo {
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
}
