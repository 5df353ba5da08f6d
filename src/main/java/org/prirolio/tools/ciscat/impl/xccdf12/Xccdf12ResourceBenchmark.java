package org.prirolio.tools.ciscat.impl.xccdf12;

import org.w3c.dom.Document;

/**
 * A standalone XCCDF 1.2 benchmark read from the class path, its components beside it there.
 */
public class Xccdf12ResourceBenchmark extends Xccdf12Benchmark {
	public Xccdf12ResourceBenchmark(Document document) {
		super(document);
	}

	/** The component resource beside the benchmark resource, read as the factory reads resources. */
	@Override
	protected Document loadComponent(String href) {
		return readResourceBeside(href);
	}
}
