package org.prirolio.tools.ciscat.assessment;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.prirolio.tools.ciscat.StylesheetResolver;
import org.prirolio.tools.ciscat.impl.XsltErrorListener;
import org.prirolio.tools.ciscat.util.XmlUtilities;
import org.w3c.dom.Document;

/**
 * Runs the stylesheets of a legacy benchmark run, with parameters, from document to document.
 */
public class XsltHelper {
	private static final Logger log = LogManager.getLogger("org.prirolio.tools.ciscat.base");
	private final TransformerFactoryImpl factory = new TransformerFactoryImpl();

	public XsltHelper() {
		factory.getConfiguration().setDOMLevel(2);
		factory.setURIResolver(new StylesheetResolver());
		factory.setErrorListener(new XsltErrorListener());
	}

	/**
	 * The document transformed by the class-path stylesheet, with the parameters given as name,
	 * value, name, value...; null when the transformation fails (the failure is logged).
	 */
	public Document transform(Document document, String stylesheet, String... parameters) {
		try {
			Transformer t = factory.newTransformer(factory.getURIResolver().resolve(stylesheet, null));
			t.setErrorListener(new XsltErrorListener());
			for (int i = 0; i + 1 < parameters.length; i += 2) {
				t.setParameter(parameters[i], parameters[i + 1]);
			}
			Document result = XmlUtilities.getInstance().createDocument();
			t.transform(new DOMSource(document), new DOMResult(result));
			return result;
		} catch (TransformerException e) {
			log.warn("XsltHelper::transform -- " + stylesheet + " failed: " + e.getMessageAndLocation());
			return null;
		}
	}
}
