package org.prirolio.tools.ciscat.content.report;

import java.io.File;
import org.prirolio.tools.ciscat.assessment.DataStream;

/**
 * Writes again the reports of XML reports saved by earlier assessments (-rg).
 */
public final class ReportGenerator {
	private static final ReportGenerator instance = new ReportGenerator();

	public static ReportGenerator getInstance() {
		return instance;
	}

	public void generate(DataStream options, File xmlReport) {
		throw new UnsupportedOperationException("issue 7");
	}

}
