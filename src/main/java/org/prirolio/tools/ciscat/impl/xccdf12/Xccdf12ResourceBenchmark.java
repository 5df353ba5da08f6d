package org.prirolio.tools.ciscat.impl.xccdf12;

import org.w3c.dom.Document;

/**
 * A standalone XCCDF 1.2 benchmark read from the class path.
 */
public class Xccdf12ResourceBenchmark extends Xccdf12Benchmark {
	public Xccdf12ResourceBenchmark(Document document) {
		super(document);
	}
}
