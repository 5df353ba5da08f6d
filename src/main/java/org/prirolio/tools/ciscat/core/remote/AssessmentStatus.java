package org.prirolio.tools.ciscat.core.remote;

/**
 * Whether the user asked the running assessment to stop; runs check it between rules.
 */
public final class AssessmentStatus {
	private static final AssessmentStatus instance = new AssessmentStatus();
	private volatile boolean stopped;

	public static AssessmentStatus getInstance() {
		return instance;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	public boolean isStopped() {
		return stopped;
	}
}
