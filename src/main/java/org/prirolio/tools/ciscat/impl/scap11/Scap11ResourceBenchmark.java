package org.prirolio.tools.ciscat.impl.scap11;

import org.w3c.dom.Document;

/**
 * An XCCDF 1.1 benchmark read from the class path; its components are class-path resources beside
 * it, read the way the benchmark resource was.
 */
public class Scap11ResourceBenchmark extends Scap11Benchmark {
	public Scap11ResourceBenchmark(Document document) {
		super(document);
	}

	@Override
	public Document readComponent(String href) {
		return readResourceBeside(href);
	}
}
