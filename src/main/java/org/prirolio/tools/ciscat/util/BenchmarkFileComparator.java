package org.prirolio.tools.ciscat.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders benchmark files by their path, so that files of a folder come together.
 */
public class BenchmarkFileComparator implements Comparator<File> {
	@Override
	public int compare(File a, File b) {
		return a.getPath().compareTo(b.getPath());
	}
}
