package org.prirolio.tools.ciscat.util;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Temporary files written during an assessment, deleted once its reports are written.
 */
public final class TempFileRegistry {
	private static final TempFileRegistry instance = new TempFileRegistry();
	private final List<File> files = new CopyOnWriteArrayList<>();

	public static TempFileRegistry getInstance() {
		return instance;
	}

	public void register(File file) {
		file.deleteOnExit();
		files.add(file);
	}

	public void clear() {
		for (File file : files) {
			file.delete();
		}
		files.clear();
	}
}
