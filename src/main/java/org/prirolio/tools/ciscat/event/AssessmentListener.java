package org.prirolio.tools.ciscat.event;

/**
 * Told as the assessment processor works through its queue.
 */
public interface AssessmentListener {

	void assessmentStarted(int number, int count);

	void assessmentComplete();

	void allAssessmentsComplete();
}
