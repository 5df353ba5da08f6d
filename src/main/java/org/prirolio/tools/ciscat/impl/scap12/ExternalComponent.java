package org.prirolio.tools.ciscat.impl.scap12;

import gov.nist.scap.schema.scap.source.x12.ComponentDocument;

/**
 * A component found in another collection file beside the collection.
 */
public class ExternalComponent {
	private final String id;
	private final String filename;
	private final ComponentDocument.Component component;

	public ExternalComponent(String id, String filename, ComponentDocument.Component component) {
		this.id = id;
		this.filename = filename;
		this.component = component;
	}
}
