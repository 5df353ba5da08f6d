package org.prirolio.tools.ciscat.scap.checklist;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The components an XCCDF 1.1 checklist uses, found beside it: documents and component ids keyed
 * by role ("oval", "ocil", "cpe-oval", "cpe", "patches").
 */
public class ChecklistSession {
	private final Configuration configuration = new Configuration();

	/** The documents and component ids of one checklist. */
	public static class Configuration {
		private final ConcurrentHashMap documents = new ConcurrentHashMap();
		private final ConcurrentHashMap componentIds = new ConcurrentHashMap();

		public ConcurrentHashMap getDocuments() {
			return documents;
		}

		public ConcurrentHashMap getComponentIds() {
			return componentIds;
		}
	}

	public Configuration getConfiguration() {
		return configuration;
	}
}
