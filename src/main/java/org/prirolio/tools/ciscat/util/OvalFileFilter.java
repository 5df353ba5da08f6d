package org.prirolio.tools.ciscat.util;

import java.io.File;
import java.io.FileFilter;

/**
 * XML files that hold OVAL definitions by their name ("...oval.xml" or "...definitions.xml").
 */
public class OvalFileFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		String name = file.getName().toLowerCase();
		return file.isFile() && (name.endsWith("oval.xml") || name.endsWith("definitions.xml"));
	}
}
