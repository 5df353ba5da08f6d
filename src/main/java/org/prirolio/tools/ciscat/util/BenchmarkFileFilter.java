package org.prirolio.tools.ciscat.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Folders and XML files, for listing the benchmarks of a folder tree.
 */
public class BenchmarkFileFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		return file.isDirectory() || file.getName().toLowerCase().endsWith(".xml");
	}
}
