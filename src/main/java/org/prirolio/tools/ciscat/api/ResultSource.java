package org.prirolio.tools.ciscat.api;

import org.prirolio.tools.ciscat.assessment.DataStream;
import org.prirolio.tools.ciscat.listener.ResultReporter;

/**
 * What a data stream evaluates for its selected run: a SCAP 1.2 XCCDF checklist or an OVAL
 * definitions document. The collection reads its progress reporter and report options.
 */
public interface ResultSource {

	ResultReporter getReporter();

	DataStream getDatastream();
}
