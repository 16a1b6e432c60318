/*
 * Converts document field values between their in-memory form and the forms used for indexing and
 * storage, based on the field's declared type. String and the boxed Integer, Long, Float, Double
 * and Boolean types pass through as they are. Other types go through Indexable on the way in, and
 * through Storable for storing and rebuilding.
 */
package net.alribex.ftindex.indexing;

import net.alribex.ftindex.FTDocument;

public class FieldValueUtil {
	private FieldValueUtil(){}

	/**
	 * Matches exact classes only, so subclasses and primitive classes such as int.class do not
	 * count.
	 */
	public static boolean isPrimitiveType(Class<?> type){
		return type == String.class || type == Integer.class || type == Long.class
				|| type == Float.class || type == Double.class
				|| type == Boolean.class;
	}

	public static boolean isIndexable(Class<?> type){
		return isPrimitiveType(type) || Indexable.class.isAssignableFrom(type);
	}

	/**
	 * Null maps to null. A non-primitive value must implement Indexable, or the cast throws
	 * ClassCastException.
	 */
	public static Object gatFieldValueToIndex(FTDocument.DataField df, Object objectToIndex){
		return objectToIndex == null ? null :
			df.isPrimitiveType() ? objectToIndex : ((Indexable) objectToIndex).toStringForIndexing();
	}

	public static boolean isStorable(Class<?> type){
		return isPrimitiveType(type) || Storable.class.isAssignableFrom(type);
	}

	/**
	 * Unlike the indexing path, a non-primitive value that is not Storable is returned as it is
	 * rather than failing.
	 */
	public static Object gatFieldValueToStore(FTDocument.DataField df, Object objectToStore){
		return objectToStore == null ? null : 
			df.isPrimitiveType() ? objectToStore : 
			(objectToStore instanceof Storable) ? ((Storable)objectToStore).getStringToStore() : objectToStore;
	}
	/**
	 * @param reuse We may attempt to reuse the object if possible. If not,
	 * 				reuse should be set to null.
	 */
	public static Object convertFromFieldValue(FTDocument.DataField df, Object storedValue, Object reuse){
		if (storedValue == null) {
			return null;
		}
		if (df.isPrimitiveType()) {
			// A stored number may come back as another numeric type than the declared one; convert it
			if (storedValue instanceof Integer && df.getType() == Long.class) {
				// For example, a stored Integer 5 in a field declared Long comes back as 5L.
				return ((Integer)storedValue).longValue();
			}
			if (storedValue instanceof Long && df.getType() == Integer.class) {
				return ((Long)storedValue).intValue();
			}
			if (storedValue instanceof Double && df.getType() == Float.class) {
				return ((Double)storedValue).floatValue();
			}
			if (storedValue instanceof Float && df.getType() == Double.class) {
				return ((Float)storedValue).doubleValue();
			}
			return storedValue;
		}

		// Storable fields are rebuilt from the stored string. reuse is filled in only when it is
		// an instance of the declared type; otherwise a new object is made through the type's
		// no-argument constructor. Any failure, including a stored value that is not a String, is
		// rethrown as RuntimeException.
		if (Storable.class.isAssignableFrom(df.getType())) {
			try {					
				Storable obj = (reuse == null || ! df.getType().isInstance(reuse)) ?
						(Storable)df.getType().newInstance() : (Storable)reuse;
						obj.setFieldsFromStoredString((String)storedValue);
						return obj;
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}					
		} else {
			return storedValue;
		}
	}   


}
