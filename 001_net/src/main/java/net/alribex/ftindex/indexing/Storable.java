package net.alribex.ftindex.indexing;

/**
 * String round trip that FieldValueUtil uses to store and rebuild non-primitive field values.
 */
public interface Storable {
	String getStringToStore();
	void setFieldsFromStoredString(String value);
}
