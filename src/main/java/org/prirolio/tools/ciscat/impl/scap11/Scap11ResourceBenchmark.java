package org.prirolio.tools.ciscat.impl.scap11;

import java.io.InputStream;

import org.prirolio.tools.ciscat.util.XmlUtilities;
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
		String name = sourceUri.substring(0, sourceUri.lastIndexOf('/') + 1) + href;
		InputStream in = Scap11ResourceBenchmark.class.getResourceAsStream(name);
		return in == null ? null : XmlUtilities.getInstance().loadFromStream(name, XmlUtilities.getInstance().decryptStream(in));
	}
}
