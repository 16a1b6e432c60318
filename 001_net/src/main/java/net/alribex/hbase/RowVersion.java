package net.alribex.hbase;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RowVersion {

	public static final Logger LOG = LoggerFactory.getLogger(RowVersion.class);

	/*
	 * For large content, the way of naming files is as follows:
	 * the first NESTING_CHARACTERS characters of the hash are split into
	 * folders of at most CHARACTERS_PER_FOLDER characters, the remaining
	 * characters form the file name.
	 *
	 * for example hashcode stringified = A1B2C3
	 * gives the path A1/B/2C3 where 2C3 is the file name
	 */
 	private static final int NESTING_CHARACTERS = 3;
 	private static final int CHARACTERS_PER_FOLDER = 2;


	/*
	 * Data fields
	 */
        private RowData<?> data;

	private Version version;

	protected RowVersion() { };

	protected void initialize(Row<?> row, Version version) {
		this.data = new RowData<>(row);
		this.version = version;
	}

	public void clearAllValues() {
            data.clear();
	}

	/**
	 * Sets the value for a given column family and qualifier. Automatically encodes the value
	 * suitable for storage in HBase.
	 * 
	 * @param columnFamilyName column family
	 * @param qualifierName qualifier
	 * @param value value object of a type which matches the type for the given qualifier 
	 * as defined in {@link RowSchema} of the {@link Row} instance this row version 
	 * belongs to
	 */
	public void setQualifierValue(String columnFamilyName, String qualifierName, Object value) {
		Class<?> type = data.getType(columnFamilyName, qualifierName);
		byte[] encodedValue = TypesUtil.getEncodeValueByClass(type, value);
		data.setQualifierValue(columnFamilyName, qualifierName, encodedValue);
	}

	public void removeQualifierValue(String columnFamilyName, String qualifierName) {
		data.removeQualifierValue(columnFamilyName, qualifierName);
	}

	public void setRawQualifierValue(String columnFamilyName, String qualifierName, byte[] value) {
		data.setQualifierValue(columnFamilyName, qualifierName, value);
	}

	public <T> T getQualifierValue(String columnFamily, String qualifier) {
		Class<?> cl = data.getType(columnFamily, qualifier);
		if(cl == null){
			throw new NotFoundException("Cannot find entries for column "+qualifier);
		}

		byte[] byteValue = getEncodedQualifierValue(columnFamily, qualifier);

		return (T) cl.cast(TypesUtil.getDecodedValueByClass(cl, byteValue));
	}

	public boolean hasQualifierValue(String columnFamily, String qualifier) {
		Class<?> cl = data.getType(columnFamily, qualifier);
		if (cl == null){
			throw new NotFoundException("Cannot find entries for column "+qualifier);
		}

		byte[] byteValue = getEncodedQualifierValue(columnFamily, qualifier);

		if(byteValue == null){
			return false;
		}
		return true;
	}

	public byte[] getEncodedQualifierValue(String columnFamily, String qualifier) {
		return data.getQualifierValue(columnFamily, qualifier);
	}

	/**
	 * Generates a unique file name for a given row value
	 *
	 * Example :
	 * if the sha hash of the row key and version starts with 8c8ba3dc,
	 * the method returns : 8c/8/ba3dc...
	 */
	protected String getNameForLargeContent() {
		// Hashes the decoded key text and the timestamp, split by a space so key "a" at 12 and
		// key "a1" at 2 give different names.
		String fName = DigestUtils.shaHex(data.getKey().toString() + " " + version.getTimestamp());
		StringBuilder path = new StringBuilder();

		int numCharacters = 0;
		while(numCharacters < NESTING_CHARACTERS) {
			int remaining = NESTING_CHARACTERS - numCharacters;
			if(remaining >= CHARACTERS_PER_FOLDER){
				String dir = fName.substring(numCharacters, numCharacters+CHARACTERS_PER_FOLDER);
				path.append(dir).append("/");
				numCharacters += CHARACTERS_PER_FOLDER;
			} else {
				String dir = fName.substring(numCharacters, numCharacters+remaining);
				path.append(dir).append("/");
				numCharacters += remaining;
			}
		}
		path.append(fName.substring(numCharacters));
		return path.toString();
	}


	/**
	 * This method returns a string representation of the state of this version of the row,
         * It is mainly for displaying a row version for debugging purpose.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append(" [version=" + version.getTimestamp() + "]");
		str.append(" :: \n");

                //sorted
                SortedSet<RowData.RowField> sortedFields = new TreeSet<RowData.RowField>(data.getFields());
                
		for( RowData.RowField field : sortedFields) {
			str.append(field).append(" { ")
			   .append((Object) getQualifierValue(field.getFamily(), field.getQualifier()))
			   .append(" }\n");
		}

		return str.toString();
	}

	public Version getVersion() {
		return version;
	}

	public void addToPut(Put p, RowSchema putSchema) throws IOException {
		//null putSchema accepts all fields
		Set<RowData.RowField> fields = data.getFields();

		//Iterate over the collection
		for(RowData.RowField field : fields) {


			//sanity checks
			if(putSchema != null && !putSchema.contains(field.getFamily(), field.getQualifier())) {
				continue;
			}

			byte[] value = data.getQualifierValue(field.getFamily(), field.getQualifier());
			// Values above 9 MiB, that is 9 x 1048576 = 9437184 bytes, only log a warning and are
			// still added to the Put.
			if (value.length > 9*1048576) {
				LOG.warn(data.getKey() + ":" + version + ": Value " + field + " has a size of" + value.length);
			}

			// The cell takes its row from the row's current raw key and its timestamp from this
			// version, so changing either changes where the value is written.
			KeyValue kv = new KeyValue(data.getRawKey(),
						   Bytes.toBytes(field.getFamily()),
						   Bytes.toBytes(field.getQualifier()),
						   version.getTimestamp(),
						   value);
			p.add(kv);
		}
	}

	/**
	 * Returns the list of column family names that were set in this row version instance. 
	 * If none were set this returns an empty set. 
	 * 
	 * @return set of column family names
	 */
	public Set<String> getColumnFamilyNames() {
		Set<RowData.RowField> fields = data.getFields();
		Set<String> families = new HashSet<String>();
		for (RowData.RowField field : fields) {
			families.add(field.getFamily());
		}
		return families;
	}

}
