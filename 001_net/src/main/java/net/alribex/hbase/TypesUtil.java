/*
 * Converts values between plain Java types, Hadoop Writables and HBase byte arrays. All three
 * methods test the class in the same order: String, Long, Integer, Double, byte[], then Writable.
 * The first match wins, and any other class throws UnsupportedOperationException. Numbers use the
 * fixed-width big-endian encodings of the HBase Bytes helper, while Writables go through their own
 * write and readFields.
 */
package net.alribex.hbase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypesUtil {

    public static final Logger LOG = LoggerFactory.getLogger(TypesUtil.class);

    /**
     * Wraps a value in the matching WritableComparable so Hadoop can compare or serialize it; a
     * null value gives null, and a value that already is a WritableComparable is returned
     * unchanged.
     */
    public static WritableComparable<?> getValueAsWriteableComparable(Object value) {
        if (value == null) {
            return null;
        }

        final Class cl = value.getClass();

        // cl is the value's own runtime class here, so a String value passes this test.
        if (cl.isInstance(new String())) {
            final Text t = new Text();
            t.set((String) value);
            return t;
        }

        if (cl.isInstance(new Long(0))) {
            return new LongWritable(((Long) value).longValue());
        }

        if (cl.isInstance(new Integer(0))) {
            return new IntWritable(((Integer) value).intValue());
        }

        if (cl.isInstance(new Double(0.0))) {
            return new DoubleWritable(((Double) value).doubleValue());
        }

        if (cl.isInstance(new byte[0])) {
            return new BytesWritable((byte[]) value);
        }

        if (WritableComparable.class.isAssignableFrom(cl)) {
            return (WritableComparable<?>) value;
        }

        // Other types we don't handle
        throw new UnsupportedOperationException("Decoder not defined for class: " + cl.getCanonicalName());

    }

    // if the class of the first argument is String, Long, Integer, Double, or byte[], the stored bytes will be converted to a String, Long, Integer,Double, or
    // byte[] (respectively), and that class will be returned.
    // otherwise, if the class of the first argument is a Writable, an instance will be created and readFields called.
    // otherwise, an exception will be thrown.
    public static <VALUE_TYPE> VALUE_TYPE getDecodedValueByClass(Class<VALUE_TYPE> cl, byte[] value) {
        // Null bytes give null before any class test is made.
        if (value == null) {
            return null;
        }

        // isInstance on a sample object also accepts supertypes, so a cl of Object or CharSequence
        // lands here and decodes the bytes as a String.
        if (cl.isInstance(new String())) {
            return (VALUE_TYPE) Bytes.toString(value);
        }

        if (cl.isInstance(new Long(0))) {
            return (VALUE_TYPE) new Long(Bytes.toLong(value));
        }

        // Bytes.toInt reads four bytes, so {0,0,0,5} decodes to 5.
        if (cl.isInstance(new Integer(0))) {
            return (VALUE_TYPE) new Integer(Bytes.toInt(value));
        }

        if (cl.isInstance(new Double(0.0))) {
            return (VALUE_TYPE) new Double(Bytes.toDouble(value));
        }

        if (cl.isInstance(new byte[0])) {
            return (VALUE_TYPE) value;
        }

        if (Writable.class.isAssignableFrom(cl)) {
            final ByteArrayInputStream bais = new ByteArrayInputStream(value);
            final DataInput d = new DataInputStream(bais);

            VALUE_TYPE w = null;
            try {
                // The class needs an accessible no-argument constructor. Failures are only logged:
                // if instantiation fails, null is returned, but if readFields throws, the partly
                // filled instance is returned.
                w = cl.newInstance();
                ((Writable) w).readFields(d);
            } catch (InstantiationException ex) {
                LOG.error("Could not instantiate type class " + cl, ex);
            } catch (IllegalAccessException ex) {
                LOG.error("Could not instantiate type class " + cl, ex);
            } catch (IOException ex) {
                LOG.error("Could not instantiate type class " + cl, ex);
            }
            return w;
        }

        // Other types we don't handle
        throw new UnsupportedOperationException("Decoder not defined for class: " + cl.getCanonicalName());

    }

    public static byte[] getEncodeValueByClass(Class<?> cl, Object value) {
        // This array serves only as a sample for the byte[] test below and is never returned.
        byte[] bytes = Bytes.toBytes("void");

        if (cl.isInstance(new String())) {
            return Bytes.toBytes((String) value);
        }

        if (cl.isInstance(new Long(0))) {
            return Bytes.toBytes(((Long) value).longValue());
        }

        if (cl.isInstance(new Integer(0))) {
            // An Integer becomes four bytes, so 5 is encoded as {0,0,0,5}; Long and Double become
            // eight bytes.
            return Bytes.toBytes(((Integer) value).intValue());
        }

        if (cl.isInstance(new Double(0.0))) {
            return Bytes.toBytes(((Double) value).doubleValue());
        }

        if (cl.isInstance(bytes)) {
            // A byte[] is returned as given, without any re-encoding.
            return (byte[]) value;
        }
        if (Writable.class.isAssignableFrom(cl)) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutput d = new DataOutputStream(baos);

            try {
                ((Writable) value).write(d);
            } catch (IOException ex) {
                // A write failure is logged, and the bytes written up to that point are still
                // returned.
                LOG.error("Could not write data using writeable " + value, ex);
            }

            return baos.toByteArray();
        }

        // Other types we don't handle
        throw new UnsupportedOperationException("Encoder not defined for class: " + cl.getCanonicalName());

    }
}
