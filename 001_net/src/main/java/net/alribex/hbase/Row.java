package net.alribex.hbase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import net.alribex.utils.Utils;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Row class is the entry point for the framework. A row is identified by an
 * unique key and stores a set of different {@link RowVersion} instances at
 * different timestamps. Each RowVersion instance stores a portion of the values
 * that are stored inside the row (a portion of the columns).
 * 
 * A Row object represents a portion or the entirety of an HTable row. A Row
 * object can be built from an HBase result and can generate a Put object to
 * update an HTable row.
 * 
 * @param <KEY_TYPE>
 */
public abstract class Row<KEY_TYPE> implements Writable {

	private static final Logger LOG = LoggerFactory.getLogger(Row.class);

	// The rawrepresentation of the key (or null if not loaded)
	private byte[] keyBytes;
	// The java class of the key;
	private Class<KEY_TYPE> keyClass;

	private Class<? extends RowVersion> versionClass;
	private RowSchema schema;
	private Map<Version, RowVersion> rowVersions;
	private RowVersion latestVersion;
        protected Collection<KEY_TYPE, ? extends Row<KEY_TYPE>> collection;

	public Row() {
		initialize();
	}

	/**
	 * Rejects an empty Result up front; wrapResult itself would accept one and leave a row with a
	 * key but no versions.
	 */
	public Row(Result res) throws Exception {
		this();
		if (res.isEmpty()) {
			throw new Exception("Cannot build a Row instance: Result object is empty");
		} else {
			wrapResult(res);
		}
	}

	/**
	 * Runs from the constructor, so createSchema and getRowVersionClass are called before any
	 * subclass field initializers have run.
	 */
	@SuppressWarnings("unchecked")
	protected void initialize() {
		schema = createSchema();
		rowVersions = new HashMap<Version, RowVersion>();
		// The key class comes from the generic parameter of the concrete subclass, so a subclass
		// must bind KEY_TYPE to a concrete class.
		keyClass = (Class<KEY_TYPE>) Utils.getGenericTypeParameter(getClass());
		versionClass = getRowVersionClass();
	}

	public void clearAllValues() {
		// Until a key is set again, getKey decodes a null byte array and createPut and getDelete
		// are built with a null row.
		keyBytes = null; // TODO consider setting it to an "empty" key so that it does not need to be created later
		rowVersions.clear();
		latestVersion = null;
	}

	public void setCollection(Collection<KEY_TYPE, ? extends Row<KEY_TYPE>> coll) {
		this.collection = coll;
	}

	public KEY_TYPE getKey() {
		return TypesUtil.getDecodedValueByClass(keyClass, getKeyRaw());
	}

	public void setKey(KEY_TYPE key) { 
		setKeyRaw(TypesUtil.getEncodeValueByClass(keyClass, key));
	}

	public byte[] getKeyRaw() {
		return keyBytes;
	}

	public void setKeyRaw(byte[] val) {
		this.keyBytes = val;
	}

	protected abstract Class<? extends RowVersion> getRowVersionClass();

	protected abstract RowSchema createSchema();

	/**
	 * Adds schema to the row and the collection
	 * @param addOnSchema The schema to be added
	 * @throws IOException 
	 */
	public void addToSchema(RowSchema addOnSchema) throws IOException {
		addToSchema(addOnSchema, false);
	}

	/**
	 * Adds schema to the row and possibly to the collection
	 * @param addOnSchema The schema to be added
	 * @param skipAddToCollection
         * @throws IOException 
	 */
	public void addToSchema(RowSchema addOnSchema, boolean skipAddToCollection) throws IOException {
		if (!skipAddToCollection) {
			if (collection == null) {
				throw new IMHBaseException("Cannot add to a schema if I do not know the collection");
			}
			collection.addToSchema(addOnSchema);

		}
		schema.addToSchema(addOnSchema);
	}

	public RowSchema getSchema() {
		return schema;
	}

	@SuppressWarnings("unchecked")
	public <T extends RowVersion> java.util.Collection<T> getRowVersions(Class<T> versionTypeClass) {
		// The cast is unchecked; versionTypeClass is only used for inference, and a wrong type
		// fails later where elements are read.
		return Collections.unmodifiableCollection((java.util.Collection<T>) rowVersions.values());
	}

	@SuppressWarnings("unchecked")
	public <T extends RowVersion> T getLatestRowVersion(Class<T> versionTypeClass) {
		return (T) latestVersion;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends RowVersion> T getRowVersion(Version version, Class<T> versionTypeClass) {
		return (T) rowVersions.get(version);
	}

	/**
	 * Generate a Put object to update the full row to the HTable database.
	 * 
	 * @return a Put object representing all the Row versions 
	 */
	public Put createPut() throws IOException {
		return createPut(schema);
	}

	/**
	 * Generate a Put object to update the given row fields to the HTable
	 * database.
	 * 
	 * @param putSchema RowSchema to be used for the put generation
	 * @return a Put object which generate an update of the row with the putSchema fields
	 */
	public Put createPut(RowSchema putSchema) throws IOException {
		Put p = new Put(keyBytes);
		for (RowVersion rowVersion : getRowVersions(RowVersion.class)) {
			rowVersion.addToPut(p, putSchema);
		}
		return p;
	}

	public Delete getDelete() {
		return new Delete(keyBytes);
	}

	/**
	 * Clears everything first, so values from an earlier wrap never mix with the new Result; an
	 * empty Result leaves just the key.
	 */
	public void wrapResult(Result res) {
		clearAllValues();
		setKeyRaw(res.getRow());
		if (res.isEmpty()) {
			return;
		}
		NavigableMap<byte[],NavigableMap<byte[],NavigableMap<Long,byte[]>>>
        		resultMap = res.getMap();

        	// Only families and qualifiers named in the schema are read; any other column in the
        	// Result is silently dropped.
        	Set<String> families = schema.getFamilyNames();
        	// family loop
        	for (String family : families) {
        		NavigableMap<byte[], NavigableMap<Long, byte[]>> familyMap = resultMap.get(Bytes.toBytes(family));
       			if (familyMap == null) {
       				LOG.debug("No data found for column family " + family);
       				continue;
       			}
       			Set<String> qualifiers = schema.getQualifierNames(family);
       			for (String qualifier : qualifiers) {
       				NavigableMap<Long, byte[]> valuesMap =
       					familyMap.get(Bytes.toBytes(qualifier));
       				if (valuesMap == null) {
       					continue;
       				}
       				// version loop
       				for(Map.Entry<Long, byte[]> valueVersion : valuesMap.entrySet()) {
       					long timestamp = valueVersion.getKey();
       					RowVersion rowVersion;
       					if (!existsRowVersion(timestamp)) rowVersion = createRowVersion(timestamp);
       					else rowVersion = getRowVersion(timestamp);
       					rowVersion.setRawQualifierValue(family, qualifier, valueVersion.getValue());
       				}
       			}
        	}
	}

	/**
	 * Unlike wrapResult this does not clear earlier values, so fields of the Put are merged into
	 * whatever versions already exist.
	 */
	public void wrapPut(Put put) {
		setKeyRaw(put.getRow());
		Map<byte[], List<KeyValue>> map = put.getFamilyMap();

		Set<String> families = schema.getFamilyNames();
        	// family loop
        	for (String family : families) {
        		List<KeyValue> familyMap = map.get(Bytes.toBytes(family));
        		if (familyMap == null) {
       				LOG.debug("No data found for column family " + family);
       				continue;
        		}
        		Set<String> qualifiers = schema.getQualifierNames(family);
        		// qualifier loop
        		for (KeyValue keyValue : familyMap) {
        			String qualifier = Bytes.toString(keyValue.getQualifier());
        			if (qualifiers.contains(qualifier)) {
        				long timestamp = keyValue.getTimestamp();
        				RowVersion rowVersion;
        				if (!existsRowVersion(timestamp)) rowVersion = createRowVersion(timestamp);
        				else rowVersion = getRowVersion(timestamp);
        				rowVersion.setRawQualifierValue(family, qualifier, keyValue.getValue());
        			}
        		}
        	}
		
	}

	public RowVersion getRowVersion(long timestamp) {
		return rowVersions.get(new Version(timestamp));
	}

	@SuppressWarnings("unchecked")
	public <T extends RowVersion> T createRowVersion(long timestamp) {
		if (existsRowVersion(timestamp)) {
			// Should never happen
			throw new RuntimeException("Trying to create already existing row version");
		}
		Version version = new Version(timestamp);
		T rowVersion = null;
		try { 
			rowVersion = (T) versionClass.newInstance();
		} catch (InstantiationException e) {
			LOG.error("Could not instantiate row version", e);
			throw new RuntimeException("Could not instantiate row version", e);
		} catch (IllegalAccessException e) {
			LOG.error("Could not instantiate row version", e);
			throw new RuntimeException("Could not instantiate row version", e);
		}
		rowVersion.initialize(this, version);
		rowVersions.put(version, rowVersion);
		if (latestVersion == null ||
				latestVersion.getVersion().getTimestamp() < version.getTimestamp()) {
			latestVersion = rowVersion;
		}
		return rowVersion;
	}

	public boolean existsRowVersion(long timestamp) {
		return getRowVersion(timestamp) != null;
	}

	/**
	 * latestVersion is not updated here, so removing the latest version still leaves it returned
	 * by getLatestRowVersion.
	 */
	public void removeVersion(Version version) {
		if (!existsRowVersion(version.getTimestamp())) {
			throw new IllegalArgumentException("Version " + version + " can't" +
					" be deleted because it does not exist"); 
		}
		rowVersions.remove(version);
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// Serialized form is the Put of all versions; readFields reverses it through wrapPut,
		// which drops fields missing from the schema.
		Put put = createPut();
		put.write(out);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		Put put = new Put();
		put.readFields(in);
		clearAllValues();
		wrapPut(put);
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("Key: ");
		str.append(getKey()).append("\n");
		str.append("Versions: ");
		if (rowVersions.isEmpty()) {
			str.append("none");
		} else {
			str.append("\n");
			TreeMap<Version, RowVersion> sortedMap = new TreeMap<Version, RowVersion>(rowVersions);
			for (RowVersion rowVersion : sortedMap.values()) {
				str.append(rowVersion.toString());
				str.append("\n");
			}
		}
		return str.toString();
	}

}
