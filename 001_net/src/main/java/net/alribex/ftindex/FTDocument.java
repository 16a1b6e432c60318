package net.alribex.ftindex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.ftindex.indexing.Analyzer;
import net.alribex.ftindex.indexing.CharFilter;
import net.alribex.ftindex.indexing.FieldValueUtil;
import net.alribex.ftindex.indexing.TokenFilter;
import net.alribex.hbase.NotFoundException;
import net.alribex.hbase.ResourceVersion;

/**
 * Base for indexable documents. Each instance holds a key, an optional parent key, a score and
 * field values that are checked against the Mapping supplied by the subclass.
 */
public abstract class FTDocument {

    /**
     * Origin of "inverse timestamp"
     */
    public static final long INVERSE_TIMESTAMP_ORIGIN = 10000000000L;

    /**
     * Helper class to describe each data field.
     * Instance of this class describes the name, the type of the data (i.e., String, integer, etc), and way of indexing the field.
     */
    public static final class DataField {
	private final String name;
	private final Class<?> type;
	private final boolean isPrimitiveType;
	private final boolean index;
	private final boolean store;
	private final boolean store_in_index;
	private final boolean analyzed;
	private final double boost;
	private final Analyzer analyzerForIndexing;
	private final Analyzer analyzerForSearch;

	private DataField(String name, Class<?> type, boolean index, boolean store, boolean store_in_index, boolean analyzed, double boost, Analyzer analyzerForIndexing, Analyzer analyzerForSearch) {
	    this.name = name;
	    this.type = type;
	    this.index = index;
	    this.store = store;
	    this.store_in_index = store_in_index;
	    this.analyzed = analyzed;
	    this.boost = boost;
	    this.analyzerForIndexing = analyzerForIndexing;
	    this.analyzerForSearch = analyzerForSearch;
	    // Computed once here, since the type is final.
	    this.isPrimitiveType = FieldValueUtil.isPrimitiveType(type);
	}

	public String getName() { return name; }

	public Class<?> getType() { return type; }

	/**
	 * @return Return true if this field is one of primitive types specified in {@link net.alribex.ftindex.indexing.FieldValueUtil}.
	 * @see net.alribex.ftindex.indexing.FieldValueUtil#isPrimitiveType(Class)
	 */
	public boolean isPrimitiveType() { return isPrimitiveType; }

	public boolean index() { return index; }

	public boolean store() { return store; }

	public boolean store_in_index() { return store_in_index; }

	public boolean analyzed() { return analyzed; }

	public double getBoost() { return boost; }

	public Analyzer getAnalyzerForIndexing() { return analyzerForIndexing; }

	public Analyzer getAnalyzerForSearch() { return analyzerForSearch; }

	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append("[");
	    sb.append(this.name).append(", ");
	    sb.append(this.type).append(", ");
	    sb.append(this.index).append(", ");
	    sb.append(this.store).append(", ");
	    sb.append(this.store_in_index).append(", ");
	    sb.append(this.analyzed).append(", ");
	    sb.append(this.boost).append(", ");
	    sb.append(this.analyzerForIndexing).append(", ");
	    sb.append(this.analyzerForSearch).append("]");
	    return sb.toString();
	}
    }

    /**
     * A builder class for {@link DataField}
     */
    public static class DataFieldBuilder {
	private final String name;
	/**
	 * Defaults: String type, indexed, stored, analyzed, not stored in index, boost 1.0, and no
	 * analyzers (null).
	 */
	private Class<?> type = String.class;
	private boolean index = true;
	private boolean store = true;
	private boolean store_in_index = false;
	private boolean analyzed = true;
	private double boost = 1.0d;
	private Analyzer analyzerForIndexing = null;
	private Analyzer analyzerForSearch = null;

	public DataFieldBuilder(String name) {
	    this.name = name;
	}

	public DataFieldBuilder TYPE(Class<?> type) {
	    this.type = type;
	    return this;
	}

	public DataFieldBuilder INDEX() {
	    this.index = true;
	    return this;
	}

	public DataFieldBuilder NOT_INDEX() {
	    this.index = false;
	    return this;
	}

	public DataFieldBuilder STORE() {
	    this.store = true;
	    return this;
	}

	public DataFieldBuilder NOT_STORE() {
	    this.store = false;
	    return this;
	}

	public DataFieldBuilder STORE_IN_INDEX() {
	    this.store_in_index = true;
	    return this;
	}

	public DataFieldBuilder NOT_STORE_IN_INDEX() {
	    this.store_in_index = false;
	    return this;
	}

	public DataFieldBuilder ANALYZED() {
	    this.analyzed = true;
	    return this;
	}

	public DataFieldBuilder NOT_ANALYZED() {
	    this.analyzed = false;
	    return this;
	}

	public DataFieldBuilder BOOST(double boost) {
	    this.boost = boost;
	    return this;
	}

	/**
	 * Sets both analyzers at once. A later ANALYZER_FOR_INDEXING or ANALYZER_FOR_SEARCH call
	 * overrides only its own side, so call order matters.
	 */
	public DataFieldBuilder ANALYZER(Analyzer analyzer) {
	    this.analyzerForIndexing = analyzer;
	    this.analyzerForSearch = analyzer;
	    return this;
	}

	public DataFieldBuilder ANALYZER_FOR_INDEXING(Analyzer analyzerForIndexing) {
	    this.analyzerForIndexing = analyzerForIndexing;
	    return this;
	}

	public DataFieldBuilder ANALYZER_FOR_SEARCH(Analyzer analyzerForSearch) {
	    this.analyzerForSearch = analyzerForSearch;
	    return this;
	}

	/**
	 * Checks the builder's flags against the type. At least one of index or store must be true,
	 * and each requested option must be supported by the type according to FieldValueUtil.
	 * store_in_index and analyzed are not checked.
	 */
	private DataField build() {
	    if (!index && !store)
		throw new IllegalArgumentException("Both 'index' and 'store' are false. But why?");
	    if (!FieldValueUtil.isIndexable(type) && index)
		throw new IllegalArgumentException("'index' is true but " + type.getCanonicalName() + " is not indexable.");
	    if (!FieldValueUtil.isStorable(type) && store)
		throw new IllegalArgumentException("'store' is true but " + type.getCanonicalName() + " is not storable.");

	    return new DataField(name, type, index, store, store_in_index, analyzed, boost, analyzerForIndexing, analyzerForSearch);
	}
    }

    public static DataFieldBuilder DATA_FIELD(String name) { return new DataFieldBuilder(name); }

    /**
     * Field name of document ID.
     */
    public static final String ID = "_id";

    /**
     * Mapping of documents to the index. This class has a parent string and a set of definitions of data fields.
     * Parent string is the name of parent document (if this document is a child one), or null (if this document is a parent one and its has no parent).
     *
     * You can get an instance of this class via {@link FTDocument#MAPPING(String, DataFieldBuilder[]) MAPPING} method as below.
     * <pre>
     * private static final Mapping MAPPING = FTDocument.MAPPING(
     *     "type_of_parent_document", // parent document name
     *     DATA_FIELD("title") // data field name
     *         .TYPE(String.class) // data type
     *         .ANALYZED(), // indexing option
     *     // Setting other field is omitted.
     *     ...
     *     ...
     * );
     * </pre>
     */
    public static final class Mapping {
	private final String parent;
	private final List<String> fieldNames;
	private final List<DataField> dataFields;
	private final Map<String, DataField> nameMap;

	/**
	 * Field order is kept as given in both lists. A repeated field name throws a RuntimeException,
	 * so each name maps to exactly one DataField. An empty array yields a mapping with no fields.
	 */
	private Mapping( String parent, DataField[] dataFields ) {
	    this.parent = parent;
	    List<String> tempFieldNames = new ArrayList<String>( dataFields.length );
	    List<DataField> tempDataFields = new ArrayList<DataField>( dataFields.length );
	    nameMap = new HashMap<String, DataField>( dataFields.length );
	    for ( DataField dataField : dataFields ) {
		if ( nameMap.containsKey( dataField.getName() ) )
		    throw new RuntimeException( "Data field name: " + dataField.getName()
			    + " is duplicated." );
		tempFieldNames.add( dataField.getName() );
		tempDataFields.add( dataField );
		nameMap.put( dataField.getName(), dataField );
	    }
	    this.fieldNames = Collections.unmodifiableList( tempFieldNames );
	    this.dataFields = Collections.unmodifiableList( tempDataFields );
	}

	/**
	 * Check whether this mapping has definition of such data field.
	 * @param name Name of the data field
	 * @return True if this mapping has definition of the data field.
	 */
	public boolean containsDataField( String name ) {
	    return getDataField( name ) != null;
	}

	/**
	 * Get a definition of a data field.
	 * @param name Name of the data field
	 * @return definition of the data field, or null
	 */
	public DataField getDataField( String name ) {
	    return nameMap.get( name );
	}

	/**
	 * Names of data fields this mapping has
	 */
	public List<String> getFieldNames() {
	    return fieldNames;
	}

	/**
	 * Return a list of data fields that this mapping has
	 */
	public List<DataField> getDataFields() {
	    return dataFields;
	}

	/**
	 * Name of a parent document, or null if this mapping is for a parent document
	 */
	public String getParent() {
	    return parent;
	}

	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append( "fieldNames: " ).append( fieldNames ).append( "\n" );
	    sb.append( "dataFields: " ).append( dataFields ).append( "\n" );
	    sb.append( "nameMap: " ).append( nameMap ).append( "\n" );
	    return sb.toString();
	}
    }

    /**
     * Factory method to create a {@link Mapping} with specifying of data fields.
     * @param parent Name of a parent document, or null if this mapping is for a parent document
     * @param builders Set of definitions of data fields
     * @return A created Mapping
     */
    public static Mapping MAPPING(String parent, DataFieldBuilder... builders) {
	// Every builder is built here, so any invalid field definition throws before the Mapping is
	// created.
	FTDocument.DataField fields[] = new DataField[builders.length];
	for (int i = 0; i < fields.length; ++i)
	    fields[i] = builders[i].build();
	return new Mapping(parent, fields);
    }

    /**
     * Factory method to create a {@link Mapping} with specifying of data fields.
     * The created mapping is for a parent document.
     * @param builders Set of definitions of data fields
     * @return A created Mapping
     */
    public static Mapping MAPPING(DataFieldBuilder... builders) {
	return MAPPING(null, builders);
    }

    /**
     * Factory method to create a {@link Mapping} of a extended document.
     * @param original Mapping object that is planed to extend
     * @param extending Mapping object using for extending
     * @return A extended mapping with extending
     */
    public static Mapping EXTEND_MAPPING(Mapping original, Mapping extending) {
	List<DataField> extended = new ArrayList<DataField>();

	// set placing of fields following original (overwrite if contained in extending)
	for(DataField of : original.dataFields) {
	    DataField ef = extending.getDataField(of.name);
	    extended.add((ef!=null)?ef:of);
	}
	for(DataField ef : extending.dataFields)
	    if (original.getDataField(ef.name)==null)
		extended.add(ef);

	// use parent if new mapping didn't specify it
	String parent = extending.parent!=null?extending.parent:original.parent;

	return new Mapping(parent, extended.toArray(new DataField[extended.size()]));
    }

    /**
     * Factory method to create a {@link Mapping} of a extended document.
     * @param original Mapping object that is planed to extend
     * @param parent Name of a parent document, or null if this mapping is for a parent document
     * @param builders Set of definitions of data fields
     * @return A extended mapping with extending
     */
    public static Mapping EXTEND_MAPPING(Mapping original, String parent, DataFieldBuilder... builders) {
	return EXTEND_MAPPING(original, MAPPING(parent, builders));
    }

    /**
     * Factory method to create a {@link Mapping} of a extended document.
     * @param original Mapping object that is planed to extend
     * @param builders Set of definitions of data fields
     * @return A extended mapping with extending
     */
    public static Mapping EXTEND_MAPPING(Mapping original, DataFieldBuilder... builders) {
	return EXTEND_MAPPING(original, MAPPING(builders));
    }

    /**
     * Mapping of this document to index
     */
    private final Mapping mapping;

    /**
     * Document ID.
     */
    private String key;

    /**
     * Document ID of parent.
     */
    private String parent = null;

    private Map<String, Object> values = new HashMap<String, Object>();

    public FTDocument() {
	// Runs the subclass's getMapping() before the subclass's own field initializers have run, so
	// getMapping() must not depend on instance fields. In practice it should return a static
	// constant Mapping. The result is fixed for the life of this object.
	this.mapping = getMapping();
    }

    /**
     * Copies the mapping, the key and the field values. It does not copy parent or score, so those
     * start as null and 0.0. The new HashMap is independent, but the value objects inside it are
     * shared with the original.
     */
    public FTDocument(FTDocument original) {
	this.mapping = original.mapping;
	this.key = original.key;
	this.values = new HashMap<String, Object>(original.values);
    }

    public abstract Mapping getMapping();

    public DataField getDataField(String name) {
	return this.mapping.nameMap.get(name);
    }

    public List<String> getFieldNames() {
	return mapping.fieldNames;
    }
    public List<DataField> getDataFields() {
	return mapping.dataFields;
    }

    /**
     * Sets a field value, applying these rules in order. A null value removes the field. A value
     * already of the declared type is stored as is. For a String field, any value is stored via
     * toString(). For an Integer or Long field, the value's toString() is parsed, so "42" or Long
     * 42 becomes Integer 42. Anything else throws, including unknown field names.
     */
    public void setFieldValue(String name, Object value) {
	DataField dataField = mapping.getDataField(name);
	if (dataField==null)
	    throw new RuntimeException("Unknown data field: "+name);

	if (value==null) {
	    values.remove(name);
	    return;
	}
	if (dataField.type.isInstance(value)) {
	    values.put(name,value);
	    return;
	}
	if (dataField.type==String.class) {
	    values.put(name,value.toString());
	    return;
	}

	// A value that does not parse, such as Double 3.7 ("3.7") or "3000000000" for an Integer
	// field, throws NumberFormatException. That exception is swallowed here so control reaches the
	// generic RuntimeException below, which names both types.
	try {
	    if (dataField.type==Integer.class) {
		values.put(name,Integer.valueOf(value.toString()));
		return;
	    }

	    if (dataField.type==Long.class) {
		values.put(name,Long.valueOf(value.toString()));
		return;
	    }
	} catch(NumberFormatException ex) {
	}

	throw new RuntimeException("Input value (type: "+value.getClass()+") cannot be set as a value of "+name+" field (type: "+dataField.type+")");
    }

    public Object getFieldValue(String name) { return values.get(name); }

    /**
     * Resets per-document state so the object can be reused. The mapping is kept.
     */
    public void clear() {
	key = null;
	parent = null;
	score = 0.0d;
	values.clear();
    }

    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("Key: ").append(this.key).append("\n");
	for (String fieldName : this.getFieldNames()) {
	    sb.append(fieldName).append(": ");
	    sb.append(this.getFieldValue(fieldName));
	    sb.append("\n");
	}
	return sb.toString();
    }

    /**
     * Sets the key, then looks up every mapped field name as a qualifier in every column family.
     * When several families hold the same qualifier, the last one iterated wins. Families without
     * the qualifier are skipped. Values already present are never cleared.
     */
    public void setValuesFrom(ResourceVersion resVersion) {
	setKey(resVersion);
	Set<String> columnFamilyNames = resVersion.getColumnFamilyNames();
	for (String fieldName:getFieldNames()) {
	    for (Iterator<String> it = columnFamilyNames.iterator();it.hasNext();) {
		String cf = it.next();
		try {
		    Object value = resVersion.getQualifierValue(cf, fieldName);
		    if (value!=null)
			this.setFieldValue(fieldName, value);
		} catch (NotFoundException ex) {
		}
	    }
	}
    }

    /**
     * Only fields named in the mapping are read. A missing feature or a null feature value leaves
     * the current value unchanged rather than removing it.
     */
    public void setValuesFrom(ExtractionResult extractionResult) {
	for (String fieldName:getFieldNames()) {
	    Feature feature = extractionResult.getFeature(fieldName);
	    if (feature!=null && feature.getValue()!=null)
		this.setFieldValue(fieldName, feature.getValue());
	    }
    }

    /**
     * Every key must be a mapped field name, or setFieldValue throws part-way through, leaving
     * earlier entries applied. Null values are skipped, not removed.
     */
    public void setValuesFrom(Map<String, Object> keyValues) {
	for (Map.Entry<String,Object> e : keyValues.entrySet()) {
	    if (e.getValue() != null) {
		this.setFieldValue(e.getKey(), e.getValue());
	    }
	}
    }

    public void setKey(ResourceVersion resVersion) {
	setKey(resVersion.getKey());
    }

    public void setKey(String value) { key = value; }

    public String getKey() { return key; }

    public String getParent() { return parent; }

    public void setParent(String value) { parent = value; }

    /**
     * Returns the live map. Writing to it directly bypasses the type checks and conversions done
     * by setFieldValue.
     */
    public Map<String, Object> getValues() { return values; }

    private double score;

    public double getScore() { return score; }

    public void setScore(double score) { this.score = score; }

    public static final CharFilter[] NO_CHAR_FILTER = new CharFilter[0];

    public static final TokenFilter[] NO_TOKEN_FILTER = new TokenFilter[0];
}
