package net.alribex.extractor.feature;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.alribex.hbase.TypesUtil;
import net.alribex.hbase.impl.AnnotationList;
import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.hbase.impl.StringArrayWritable;

import org.apache.hadoop.io.Writable;

/**
 * A named value produced by an extractor. The value keeps its own type (String, Long, Integer,
 * Double, byte[] or a Writable); primitives are stored boxed, so a feature built from an int holds
 * an Integer. Serialized as name, class name, then the value encoded with {@link TypesUtil}, the
 * same layout as FeatureListWritable and ExtractionResultListWritable use.
 */
public class Feature implements Writable {

	private String key;

	private Object value;

	// need default constructor to call readFields()
	public Feature() {
	}

	public Feature(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public Feature(String key, String value) {
		this(key, (Object) value);
	}

	public Feature(String key, Integer value) {
		this(key, (Object) value);
	}

	/**
	 * Boxed, so the value read back after writing is an Integer.
	 */
	public Feature(String key, int value) {
		this(key, Integer.valueOf(value));
	}

	public Feature(String key, Long value) {
		this(key, (Object) value);
	}

	public Feature(String key, long value) {
		this(key, Long.valueOf(value));
	}

	public Feature(String key, double value) {
		this(key, Double.valueOf(value));
	}

	public Feature(String key, byte[] value) {
		this(key, (Object) value);
	}

	public Feature(String key, AnnotationList value) {
		this(key, (Object) value);
	}

	public Feature(String key, KeyInfoList value) {
		this(key, (Object) value);
	}

	public Feature(String key, StringArrayWritable value) {
		this(key, (Object) value);
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * A null value cannot be written: its class is unknown to the reader.
	 */
	@Override
	public void write(DataOutput out) throws IOException {
		// writeUTF limits the key and class name to 65535 encoded bytes each, and a null key
		// cannot be written.
		out.writeUTF(key);
		// The runtime class name lets readFields pick the decoder. Writer and reader must encode
		// that class the same way through TypesUtil.
		out.writeUTF(value.getClass().getName());
		byte[] data = TypesUtil.getEncodeValueByClass(value.getClass(), value);
		// The length prefix lets the reader take exactly the value bytes, whatever the encoding.
		out.writeInt(data.length);
		out.write(data);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		key = in.readUTF();
		String clsName = in.readUTF();
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		Class<?> cls;
		try {
			// "[B" is not loadable by name, byte arrays are mapped directly
			cls = clsName.equals("[B") ? byte[].class : getClass().getClassLoader().loadClass(clsName);
		} catch (ClassNotFoundException e) {
			throw new IOException("Unknown feature value class " + clsName, e);
		}
		value = TypesUtil.getDecodedValueByClass(cls, data);
	}

	@Override
	public String toString() {
		return "(" + key + ": " + value + ")";
	}
}
