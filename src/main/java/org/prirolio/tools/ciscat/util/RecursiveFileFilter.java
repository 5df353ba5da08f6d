package org.prirolio.tools.ciscat.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Folders, and XML files that hold OVAL variables by their name ("...variables.xml").
 */
public class RecursiveFileFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		return file.isDirectory() || file.getName().toLowerCase().endsWith("variables.xml");
	}
}
