/*
 * Serializes a map from Writable keys to int values for Hadoop: the entry count as an int, then
 * each key in its own format followed by a four-byte int. toString prints the entries in iteration
 * order.
 */
package net.alribex.hbase.impl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.io.Writable;

public abstract class AbstractObjectIntMapWritable<K extends Writable> implements ObjectIntMapWritable<K> {

    protected abstract K createKeyInstance();

    @Override
    public final void write(DataOutput out) throws IOException {
        out.writeInt(this.size());
        for (Entry<K> e : this) {
            e.getKey().write(out);
            out.writeInt(e.getValue());
        }
    }

    @Override
    public final void readFields(DataInput in) throws IOException {
        int size = in.readInt();
        // Existing entries are dropped before reading, and capacity for the stored count is
        // reserved up front.
        this.clear();
        this.ensureCapacity(size);
        for (int i = 0; i < size; i++) {
            K key = createKeyInstance();
            key.readFields(in);
            int value = in.readInt();
            put(key, value);
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder("{");
        for (Iterator<Entry<K>> i = this.iterator(); i.hasNext();) {
            Entry<K> e = i.next();
            str.append(e.getKey().toString()).append(": ").append(e.getValue());
            // Separators go only between entries, so the output reads {a: 1, b: 2} with no
            // trailing comma, and an empty map prints {}.
            if (i.hasNext()) {
                str.append(", ");
            }
        }
        str.append("}");
        return str.toString();
    }
}
