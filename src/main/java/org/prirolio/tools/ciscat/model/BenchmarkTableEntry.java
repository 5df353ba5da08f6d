package org.prirolio.tools.ciscat.model;

import java.io.File;

import org.prirolio.tools.ciscat.api.DatastreamCollection;

/**
 * A loaded benchmark file as it is listed and chosen: its display name, its file (none for a
 * class-path resource) and the loaded collection.
 */
public class BenchmarkTableEntry {
	private final DatastreamCollection benchmark;
	private final File file;

	public BenchmarkTableEntry(DatastreamCollection benchmark) {
		this(benchmark, null);
	}

	public BenchmarkTableEntry(DatastreamCollection benchmark, File file) {
		this.benchmark = benchmark;
		this.file = file;
	}

	public String getName() {
		return benchmark.getTitle();
	}

	public File getFile() {
		return file;
	}

	public DatastreamCollection getBenchmarkDocument() {
		return benchmark;
	}
}
