package org.prirolio.tools.ciscat.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, ignoring case.
 */
public class FileComparator implements Comparator<File> {
	@Override
	public int compare(File a, File b) {
		return a.getName().compareToIgnoreCase(b.getName());
	}
}
