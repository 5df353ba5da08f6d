package org.prirolio.tools.ciscat.xccdf12.checklist;

/**
 * The file an XCCDF 1.2 checklist comes from, which holds its component documents.
 */
public interface Xccdf12Collection {

	CollectionData getContent();
}
