package org.prirolio.tools.ciscat.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.prirolio.tools.ciscat.api.DatastreamCollection;
import org.prirolio.tools.ciscat.assessment.AssessmentProcessor;
import org.prirolio.tools.ciscat.model.BenchmarkRun;

/**
 * What the wizard's steps hand on to each other: the benchmarks queued for assessment, the one being
 * chosen, the step that started the last run and what that run gave (scores, report files).
 */
public class WizardState {
	final List<DatastreamCollection> queue = new ArrayList<>();
	DatastreamCollection collection;
	BenchmarkRun run;
	/** The step whose Next started the last run; the results go back to it. */
	WizardPanel origin;
	final List<String> scores = new ArrayList<>();
	final List<File> reports = new ArrayList<>();
	/** The queue has been assessed at least once. */
	boolean ran;
	/** Add Another Benchmark was pressed: the next selection joins this queue. */
	boolean addAnother;

	/** An assessment processor holding the queue, its progress shown on the run page. */
	AssessmentProcessor processor() {
		AssessmentProcessor processor = new AssessmentProcessor();
		queue.forEach(processor::addCollection);
		processor.addListener(ProgressPanel.getInstance());
		return processor;
	}
}
