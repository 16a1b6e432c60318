package net.alribex.ftindex.indexing;

/**
 * Lets non-primitive field values supply the text that FieldValueUtil indexes.
 */
public interface Indexable {
	String toStringForIndexing();
}
