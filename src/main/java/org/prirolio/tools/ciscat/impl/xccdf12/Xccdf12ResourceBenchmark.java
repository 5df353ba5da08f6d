package org.prirolio.tools.ciscat.impl.xccdf12;

import java.io.InputStream;
import org.prirolio.tools.ciscat.util.XmlUtilities;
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
		String name = sourceUri.substring(0, sourceUri.lastIndexOf('/') + 1) + href;
		InputStream in = Xccdf12ResourceBenchmark.class.getResourceAsStream(name);
		return in == null ? null : XmlUtilities.getInstance().loadFromStream(name, XmlUtilities.getInstance().decryptStream(in));
	}
}
