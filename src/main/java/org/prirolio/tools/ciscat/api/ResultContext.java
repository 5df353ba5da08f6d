package org.prirolio.tools.ciscat.api;

import java.util.LinkedList;

import org.prirolio.tools.ciscat.model.BenchmarkRun;

/**
 * An evaluation context: one data stream of a SCAP 1.2 collection, or the single context of any
 * other benchmark file. It offers the runs it holds (XCCDF checklists and OVAL definitions) and
 * tracks the one selected.
 */
public interface ResultContext {

	String getId();

	String getName();

	/** Parses the runs of this context so that their profiles can be offered. */
	void validate();

	/** Registers the context's components (OVAL, CPE) with the engine; later calls do nothing until the engine is cleared. */
	void loadComponents();

	BenchmarkRun getRun();

	BenchmarkRun getDefaultXccdf();

	BenchmarkRun getXccdf(String id);

	BenchmarkRun getOvalDefinitions(String id);

	LinkedList getXccdfIds();

	LinkedList getOvalIds();

	void selectBenchmark(BenchmarkRun run);

	/** Evaluate every definition, whatever definition filter the report options carry. */
	void disableIdFiltering();

	boolean isIdFiltering();
}
