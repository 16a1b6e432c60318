/*
 * Stores a list of text-span annotations, each a begin offset and length plus one value per schema
 * field, in two flat arrays rather than one object per annotation. A Factory builds the field
 * schema and creates lists that share it; add appends spans, while get and the iterator hand out
 * AnnotationImpl views that read straight from the flat arrays. Lists serialize to Hadoop's
 * DataOutput as the schema followed by the annotations, and readFields rebuilds both, loading
 * field types by name. Annotations render to JSON as maps through toMap, and toStringForIndexing
 * flattens the list into one delimited string.
 */
package net.alribex.hbase.impl;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alribex.ftindex.indexing.Indexable;

import org.apache.hadoop.io.Writable;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Each instance should have the following two constraints:
 * 
 * <ul>
 * <li>ranges.size() == 2 * numAnnotations</li>
 * <li>values.size() == numAnnotations * schema.numFields</li>
 * </ul>
 * 
 * That said, the implementation is done so that changes in numAnnotations count is compatible with changes on the ranges
 * and values lists and not vice versa!
 */
public class AnnotationList implements Writable, Indexable, Iterable<AnnotationList.Annotation>{

	/**
	 * Separates each field value, the begin and the length inside one annotation in
	 * toStringForIndexing; the next constant separates whole annotations.
	 */
	public static final String FIELD_DELIMITER_FOR_INDEXABLE_STRING = "|";
	public static final String ANNOTATION_DELIMITER_FOR_INDEXABLE_STRING = " ";
	
	
    /**
     * The iterator, get's bounds check and write all loop up to this count rather than using the
     * list sizes.
     */
    private int numAnnotations = 0;
    /**
     * Flat pairs: annotation i has its begin at 2*i and its length at 2*i+1.
     */
    private TIntArrayList ranges;
    /**
     * Row-major field values: field j of annotation i sits at i*numFields + j, so with 3 fields,
     * field 1 of annotation 2 is at 7.
     */
    private ArrayList<Object> values;
    private SchemaImpl schema;
    
    
    /** Do NOT call this. The constructor is public ONLY to make {@link Writable} work */
    public AnnotationList() {
    	// Leaves everything null, so the list cannot be used until readFields or
    	// Factory.createAnnotationList sets the schema and buffers.
    	numAnnotations = 0;
    	ranges = null;
    	values = null;
    	schema = null;
    }
    
    /**
     * The schema must already be set, because the values capacity comes from its field count;
     * initialSize 10 with 2 fields reserves 20 slots in ranges and 20 in values.
     */
    private void init(int initialSize) {
    	numAnnotations = 0;
    	ranges = new TIntArrayList(initialSize * 2);
        values = new ArrayList<Object>(initialSize * schema.numFields);
    }
    
    public int size(){
    	return numAnnotations;
    }
    
    /**
     * Returns a new view bound to this index that reads ranges and values when called, so it shows
     * the list's current contents; valid indices run from 0 to size()-1.
     */
    public Annotation get(int index) {
    	if (index >=0 && index <= numAnnotations -1)
    		return new AnnotationImpl(index);
    	else
    		throw new IndexOutOfBoundsException();
    }
    
    /**
     * The iterator is also the Annotation it returns: next() moves that one object forward, so an
     * element kept from an earlier next() later shows the current annotation's data.
     */
    public Iterator<Annotation> iterator(){
    	return new AnnotationImpl();
    }

    /**
     * Keeps the schema out of JSON output for both Jackson versions.
     */
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public Schema getSchema(){
    	return schema;
    }

    /**
     * The parameter shadows the values field, hence this.values below. With 2 fields, the third
     * add puts its begin and length at ranges 4 and 5 and its values at 4 and 5.
     */
    public void add(int begin, int length, Object... values){
    	if (values.length != schema.numFields)
    		throw new IllegalArgumentException("Number of values is different from number of annotaion fields");
    	
    	++numAnnotations;
    	ranges.add(begin);
    	ranges.add(length);
    	this.values.ensureCapacity(numAnnotations * schema.numFields);
    	for (Object v: values) {
    		this.values.add(v);
    	} 
    }
    
    public void write(DataOutput out) throws IOException {
    	/*
		+------------------------+------------------------+
		   Serialized annotation lists (binary format)
		+------------------------+------------------------+
		   Field                  Size (in bytes)
		+------------------------+------------------------+
		   Schema                 variable
		   Count of annotations   4
		   Ranges                 count*8
		   Values                 variable     
		+------------------------+------------------------+
	*/
    	schema.write(out);
    	// After the count, each annotation writes its begin and length followed directly by its
    	// own field values in schema order, and readFields reads them back in exactly that order.
    	out.writeInt(numAnnotations);
    	
    	for (int i = 0;i < numAnnotations; ++i)  {
    		out.writeInt(ranges.get(i*2)); // begin
    		out.writeInt(ranges.get(i*2+1)); // length
    		
    		for (int j = 0;j < schema.numFields; ++j) {
    			Object value = values.get(i * schema.numFields + j);
    			Class<?> fieldType = schema.getFieldType(j);
    			// Type checks use exact class equality except for the Writable branch; a value
    			// whose class does not match the cast throws ClassCastException.
    			if (fieldType.equals(Boolean.class))
    				out.writeBoolean((Boolean)value);
    			else if (fieldType.equals(Byte.class))
    				out.writeByte((Byte)value);
    			else if (fieldType.equals(Integer.class))
    				out.writeInt((Integer)value);
    			else if (fieldType.equals(Long.class))
    				out.writeLong((Long)value);
    			else if (fieldType.equals(Float.class))
    				out.writeFloat((Float)value);
    			else if (fieldType.equals(Double.class))
    				out.writeDouble((Double)value);
    			else if (fieldType.equals(String.class))
    				out.writeUTF((String)value);
    			else if (Writable.class.isAssignableFrom(fieldType))
    				((Writable) value).write(out);
    			else
    				throw new RuntimeException("Unsupported type: " + fieldType.getCanonicalName());
    		}
    	} 
    }
    
    public void readFields(DataInput in) throws IOException {
    	// A new schema is built from the stream, so after reading, this list no longer shares a
    	// factory's schema.
    	schema = new SchemaImpl();
    	schema.readFields(in);
    	// The local shadows the field; init(0) resets the field to zero and it grows by one only
    	// after an annotation is read in full.
    	final int numAnnotations = in.readInt();
    	if (numAnnotations < 0)
    		throw new IOException("Invalid annotation count: " + numAnnotations);
    	init(0);
    	
    	for (int i = 0;i < numAnnotations; ++i) {
    		ranges.add(in.readInt()); // begin
    		ranges.add(in.readInt()); // length
    		
    		for (int j = 0;j < schema.numFields; ++j) {

    			Class<?> fieldType = schema.getFieldType(j);
    			if (fieldType.equals(Boolean.class))
    				values.add(in.readBoolean());
    			else if (fieldType.equals(Byte.class))
    				values.add(in.readByte());
    			else if (fieldType.equals(Integer.class))
    				values.add(in.readInt());
    			else if (fieldType.equals(Long.class))
    				values.add(in.readLong());
    			else if (fieldType.equals(Float.class))
    				values.add(in.readFloat());
    			else if (fieldType.equals(Double.class))
    				values.add(in.readDouble());
    			else if (fieldType.equals(String.class))
    				values.add(in.readUTF());
    			else if (Writable.class.isAssignableFrom(fieldType)) {
    				try {
						// Writable field types need a no-arg constructor reachable through
						// newInstance; any failure, including one from the value's own readFields,
						// is rethrown as a RuntimeException.
						Writable value = (Writable) fieldType.newInstance();
						value.readFields(in);
						values.add(value);
					} catch (Exception ex) {
						throw new RuntimeException("Failed to read annotation value class: " + fieldType.getCanonicalName(), ex);
					}
    			}
    			else {
    				throw new RuntimeException("Unsupported type: " + fieldType.getCanonicalName());
    			}
    		}
    		++this.numAnnotations;
    	} 
    }

	public String toString(){
		return toString(null);
	}
	
	/**
	 * With context "text here" and one field pos, an annotation at begin 0 and length 4 prints as
	 * [{"text", begin: 0, length: 4, pos: NN}]; a span past the end of context makes substring
	 * throw StringIndexOutOfBoundsException.
	 */
	public String toString(String context){
		final StringBuilder str = new StringBuilder();
		str.append("[");
		final Iterator<Annotation> i = iterator();
		while (i.hasNext()) {
			Annotation annotation = i.next();
			str.append("{");
			if (context != null)
				str.append("\"").append(annotation.getAnnotatedSubString(context)).append("\", ");
			str.append("begin: ").append(annotation.getBegin()).append(", ");
			str.append("length: ").append(annotation.getLength());
			if (schema.numFields > 0) {
				str.append(", ");
				for (int j =0;j <schema.numFields; ++j) {
					str.append(schema.getFieldName(j)).append(": ");
					str.append(annotation.getValue(j).toString());
					if (j < schema.numFields -1)
						str.append(", ");
				}
			}
			str.append("}");
			if (i.hasNext())
				str.append(", ");
		}
		str.append("]");
		return str.toString();
	}
	
	/**
	 * Fields pos and score with annotations (NN, 3, begin 5, length 4) and (VB, 1, begin 10,
	 * length 2) give "NN|3|5|4 VB|1|10|2"; an empty list gives "".
	 */
	public String toStringForIndexing() {
		StringBuilder str = null;
		final Iterator<Annotation> i = iterator();
		while (i.hasNext()) {
			if (str == null)
				str = new StringBuilder();
			Annotation annotation = i.next();
			for (int j =0;j <schema.numFields; ++j) {
				str.append(annotation.getValue(j).toString())
					.append(FIELD_DELIMITER_FOR_INDEXABLE_STRING);
			}
			str.append(annotation.getBegin()).append(FIELD_DELIMITER_FOR_INDEXABLE_STRING)
				.append(annotation.getLength());
			if (i.hasNext())
				str.append(ANNOTATION_DELIMITER_FOR_INDEXABLE_STRING);
		}
		return str != null ? str.toString() : "";
	}

	/**
	 * One class serves both as an annotation view and as the iterator; the iterator starts at
	 * index -1, before the first element.
	 */
	private class AnnotationImpl implements Annotation, Iterator<Annotation>{
		
		private int annotationIndex;

		public boolean hasNext() {
			// With 3 annotations the test is true at -1, 0 and 1 and false at 2, so next() yields
			// indices 0, 1 and 2.
			return annotationIndex < AnnotationList.this.numAnnotations -1;
		}
		
		public Annotation next(){
			annotationIndex++;
			return this;
		}
		
		/**
		 * Calls are ignored and no element is removed.
		 */
		public void remove(){
			// We will not support remove()
		}
		
		public AnnotationImpl(){
			annotationIndex = -1;
		}
		
		public AnnotationImpl(int annotationIndex){
			this.annotationIndex = annotationIndex;
		}
		
		public int getBegin(){
			return ranges.get(annotationIndex*2);
		}
		
		public int getLength(){
			return ranges.get(annotationIndex*2 + 1);
		}
		
		public String getAnnotatedSubString(String context){
			return context.substring(getBegin(), getBegin() + getLength());
		}
		
		public Object getValue(int index){
			return values.get(annotationIndex * schema.numFields + index);
		}
		
		/**
		 * The name is looked up in the schema's index map on every call.
		 */
		public Object getValue(String fieldName) {
			return getValue(AnnotationList.this.schema.getFieldIndex(fieldName));
		}
		
		public Map<String, Object> toMap() {
			// An insertion-ordered map makes the JSON keys come out as begin, length and then the
			// fields in schema order.
			Map<String, Object> map = new LinkedHashMap<String, Object>(2 + AnnotationList.this.schema.numFields());
			map.put("begin", getBegin());
			map.put("length", getLength());
			for (int i = 0; i < AnnotationList.this.schema.numFields(); ++i) {
				map.put(AnnotationList.this.schema.getFieldName(i), getValue(i));
			}
			return map;
		}
	}
	
	/**
	 * Field names and types sit in parallel lists indexed by position, and a map gives each name's
	 * position.
	 */
	private static class SchemaImpl implements Writable, Schema {
		/**
		 * Package-visible so AnnotationList can read the count directly.
		 */
		int numFields = 0;
		private List<String> fieldName = null;
		private List<Class<?>> fieldType = null;
		private TObjectIntHashMap<String> indexMap = null;

		public SchemaImpl() {
		}
		
		private void init(int initialSize) {
			numFields = 0;
			fieldName = new ArrayList<String>(initialSize);
			fieldType = new ArrayList<Class<?>>(initialSize);
			// The map's no-entry value is UNDEFINED_FIELD, so getFieldIndex returns -1 for an
			// unknown name instead of throwing.
			indexMap = new TObjectIntHashMap<String>(initialSize, 0.5f, AnnotationList.Schema.UNDEFINED_FIELD);
		}
		
		public int numFields() {
			return numFields;
		}
		
		/**
		 * Appends at the next position; no duplicate check happens here, so a repeated name in
		 * readFields maps to its later position.
		 */
		public void addField(String fieldName, Class<?> fieldType) {
			if (this.fieldName == null)
				init(1);
			final int index = numFields;
			this.fieldName.add(fieldName);
			this.fieldType.add(fieldType);
			indexMap.put(fieldName, index);
			++numFields;
		}
		
		public int getFieldIndex(String fieldName) {
			return indexMap.get(fieldName);
		}
		
		public String getFieldName(int index) {
			return fieldName.get(index);
		}
		
		public Class<?> getFieldType(int index) {
			return fieldType.get(index);
		}
		
		/**
		 * Format: an int field count, then each field's name and canonical type name as UTF
		 * strings.
		 */
		public void write(DataOutput out) throws IOException {
			out.writeInt(numFields());
			for (int i = 0; i < numFields(); ++i) {
				out.writeUTF(fieldName.get(i));
				out.writeUTF(fieldType.get(i).getCanonicalName());
			}
		}

		public void readFields(DataInput in) throws IOException {
			int size = in.readInt();
			if (size < 0)
				throw new IOException("Invalid schema field count: " + size);
			// Resets the buffers, so reading replaces any fields the schema already had.
			this.init(0);
			
			for (int i = 0; i < size; ++i) {
				String fieldName = in.readUTF();
				String typeName = in.readUTF();
				try {
					Class<?> fieldType = loadType(typeName);
					// Only the types that AnnotationList.write and readFields can handle get past
					// this check.
					if (!isSupportedType(fieldType))
						throw new IOException("Unsupported type: " + typeName);
					addField(fieldName, fieldType);
				} catch (ClassNotFoundException ex) {
					throw new RuntimeException(ex);
				} 
			}
		}

		/**
		 * Canonical names write nested classes with dots, but Class.forName needs '$'. Each
		 * failure turns the last remaining dot into '$', so "a.b.Outer.Inner" is tried next as
		 * "a.b.Outer$Inner", then "a.b$Outer$Inner". Once no dot is left, the first exception is
		 * thrown. Classes load uninitialized through this class's loader.
		 */
		private static Class<?> loadType(String typeName) throws ClassNotFoundException {
			String name = typeName;
			ClassNotFoundException first = null;
			while (true) {
				try {
					return Class.forName(name, false, AnnotationList.class.getClassLoader());
				} catch (ClassNotFoundException ex) {
					if (first == null)
						first = ex;
					int dot = name.lastIndexOf('.');
					if (dot < 0)
						throw first;
					name = name.substring(0, dot) + '$' + name.substring(dot + 1);
				}
			}
		}

		private static boolean isSupportedType(Class<?> type) {
			return type.equals(Boolean.class) || type.equals(Byte.class)
					|| type.equals(Integer.class) || type.equals(Long.class)
					|| type.equals(Float.class) || type.equals(Double.class)
					|| type.equals(String.class) || Writable.class.isAssignableFrom(type);
		}
	}

	/**
	 * Every list this factory creates holds this same schema object, so fields added later are
	 * seen by lists created earlier.
	 */
	public static class Factory {
		private final SchemaImpl schema;
		private Factory() {
			schema = new SchemaImpl();
			schema.init(0);
		}
		public static Factory newInstance() {
			return new Factory();
		}
		
		public Schema schema() {
			return schema;
		}
		
		public Factory addField(String fieldName, Class<?> fieldType) {
			// Duplicate names are rejected here because SchemaImpl.addField accepts them.
			if (schema.getFieldIndex(fieldName) != Schema.UNDEFINED_FIELD) 
				throw new IllegalArgumentException("Annotation field " + fieldName + " is already defined.");
			schema.addField(fieldName, fieldType);
			return this;
		}
		
		public AnnotationList createAnnotationList() {
			return createAnnotationList(0);
		}
		
		public AnnotationList createAnnotationList(int initialSize) {
			AnnotationList list = new AnnotationList();
			list.schema = schema;
			list.init(initialSize);
			return list;
		}
	}

	/**
	 * Jackson 1 and Jackson 2 both write an annotation as its toMap() map.
	 */
	@JsonSerialize(using = AnnotationSerializer1.class)
	@com.fasterxml.jackson.databind.annotation.JsonSerialize(using = AnnotationSerializer2.class)
	public static interface Annotation {
		int getBegin();
		int getLength();
		String getAnnotatedSubString(String context);
		Object getValue(int index);
		Object getValue(String fieldName);
		Map<String, Object> toMap();
	}
	
	public static interface Schema {
		/**
		 * The value getFieldIndex returns for a name that is not in the schema.
		 */
		public static final int UNDEFINED_FIELD = -1;
		public int numFields();
		public int getFieldIndex(String fieldName);
		public String getFieldName(int index);
		public Class<?> getFieldType(int index);
	}
	
	static class AnnotationSerializer1 extends org.codehaus.jackson.map.JsonSerializer<Annotation> {
		@Override
		public void serialize(Annotation annotation, org.codehaus.jackson.JsonGenerator generator, 
				org.codehaus.jackson.map.SerializerProvider provider) throws IOException, 
				org.codehaus.jackson.JsonProcessingException {
			generator.writeObject(annotation.toMap());
		}
		
	}
	
	static class AnnotationSerializer2 extends com.fasterxml.jackson.databind.JsonSerializer<Annotation> {
		@Override
		public void serialize(Annotation annotation, com.fasterxml.jackson.core.JsonGenerator generator, 
				com.fasterxml.jackson.databind.SerializerProvider provider) throws IOException, 
				com.fasterxml.jackson.core.JsonProcessingException {
			generator.writeObject(annotation.toMap());
		}
		
	}
}
