/*
 * Holds the encoded cell values of one row version, keyed by family and qualifier pair, and checks
 * each access against the owning row's schema. The key and the schema are read through from the
 * row on each call, so they follow later changes to it. Field identities are RowField objects
 * shared through a static cache, so equal pairs resolve to one instance.
 */
package net.alribex.hbase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RowData<T> {

	private final Row<T> row;

	/**
	 * Values are already encoded bytes; a pair that is in the schema but was never set has no
	 * entry here.
	 */
	private Map<RowField, byte[]> dataFields;

	public RowData(Row<T> row) {
		this.row = row;
		dataFields = new HashMap<RowField, byte[]>();
	}

	public T getKey() {
		return row.getKey();
	}

	public byte[] getRawKey() {
		return row.getKeyRaw();
	}

	public Class<?> getType(String family, String qualifier) {
		return getSchema().getQualifierClass(family, qualifier);
	}

	/**
	 * Throws NotFoundException when the pair is not in the schema, but returns null when the pair
	 * is in the schema and has no value yet; hasQualifierValue in RowVersion depends on that null.
	 */
	public byte[] getQualifierValue(String family, String qualifier) {
		if (!getSchema().contains(family, qualifier)) {
			throw new NotFoundException("Cannot find data field: " + family + "::" + qualifier);
		}

		return dataFields.get(RowField.getInstance(family, qualifier));
	}

	public void setQualifierValue(String family, String qualifier, byte[] value) {
		if (!getSchema().contains(family, qualifier)) {
			throw new NotFoundException("Trying to set an unregistered field: " + family + "::" + qualifier);
		}
		// A later call for the same pair replaces the earlier bytes, and a null value is stored as
		// given.
		dataFields.put(RowField.getInstance(family, qualifier), value);
	}

	public void removeQualifierValue(String family, String qualifier) {
		if (!getSchema().contains(family, qualifier)) {
			throw new NotFoundException("Trying to set an unregistered field: " + family + "::" + qualifier);
		}
		dataFields.remove(RowField.getInstance(family, qualifier));
	}

	/**
	 * A read-only view, so fields set or removed later show up in it without a new call.
	 */
	protected Set<RowField> getFields() {
		return Collections.unmodifiableSet(dataFields.keySet());
	}

	public void clear() {
		dataFields.clear();
	}

	private RowSchema getSchema() {
		return row.getSchema();
	}

	protected static class RowField implements Comparable<RowField> {

		/**
		 * Maps each pair to its first instance, so getInstance returns the same object for equal
		 * pairs; entries are never removed.
		 */
		private static final HashMap<RowField, RowField> CACHE = new HashMap<RowField, RowField>();

		private String family;

		private String qualifier;

		private RowField(String family, String qualifier) {
			this.family = family;
			this.qualifier = qualifier;
		}

		public static RowField getInstance(String family, String qualifier) {
			// A new instance is built first only to serve as the lookup key, since equals and
			// hashCode compare the two strings.
			RowField rowField = new RowField(family, qualifier);
			RowField cachedField = CACHE.get(rowField);
			if(cachedField != null) return cachedField;
			CACHE.put(rowField, rowField);
			return rowField;
		}

		public String getFamily() {
			return family;
		}

		public String getQualifier() {
			return qualifier;
		}

		@Override
		public String toString() {
			return "RowField [family=" + family + ", qualifier=" + qualifier + "]";
		}

		@Override
		public int hashCode() {
			// For example, family "d" and qualifier "q" give 31 * (31 + 100) + 113 = 4174.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((family == null) ? 0 : family.hashCode());
			result = prime * result + ((qualifier == null) ? 0 : qualifier.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RowField other = (RowField) obj;
			if (family == null) {
				if (other.family != null)
					return false;
			} else if (!family.equals(other.family))
				return false;
			if (qualifier == null) {
				if (other.qualifier != null)
					return false;
			} else if (!qualifier.equals(other.qualifier))
				return false;
			return true;
		}

		@Override
		public int compareTo(RowField o) {
			// Orders by family, then by qualifier, so ("a","z") sorts before ("b","a"); this is
			// the order RowVersion.toString prints fields in.
			int comp = this.getFamily().compareTo(o.getFamily()); 
			if (comp != 0) {
				return comp;
			} else {
				comp = this.getQualifier().compareTo(o.getQualifier());
				if (comp != 0) {
					return comp;
				} else {
					return 0;
				}
			}
		}
	}

}
