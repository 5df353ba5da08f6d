package org.prirolio.tools.ciscat.util;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Report files written only as a step towards others (e.g. the XML report that was uploaded but
 * not asked for), removed once reporting is over.
 */
public final class ReportCleanup {
	private static final ReportCleanup instance = new ReportCleanup();
	private final List<File> files = new CopyOnWriteArrayList<>();

	public static ReportCleanup getInstance() {
		return instance;
	}

	public void register(File file) {
		files.add(file);
	}

	public void cleanup() {
		for (File file : files) {
			file.delete();
		}
		files.clear();
	}
}
