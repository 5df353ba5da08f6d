package org.prirolio.tools.ciscat;

import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Finds the program's stylesheets (e.g. "xsl/reportv2.xsl") on the class path.
 */
public class StylesheetResolver implements URIResolver {

	/** The stylesheet as a stream source, or null when there is none under that name. */
	@Override
	public Source resolve(String href, String base) {
		URL url = StylesheetResolver.class.getResource(href.startsWith("/") ? href : "/" + href);
		return url == null ? null : new StreamSource(url.toExternalForm());
	}
}
