/*
 * Defines a Hadoop-serializable map from Writable keys to primitive double values that can be
 * iterated as key/value entries. Its operations mirror Trove's object-to-double map, so values are
 * never boxed. ObjectDoubleHashMapWritable implements it over a Trove hash map.
 */
package net.alribex.hbase.impl;

import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.io.Writable;

public interface ObjectDoubleMapWritable<K extends Writable> extends Writable, Iterable<ObjectDoubleMapWritable.Entry<K>> {
    /**
     * Read-only pair; the hash-backed implementation reuses one Entry instance across steps of its
     * iterator.
     */
    public static interface Entry<K> {
        K getKey();
        double getValue();
    }

    public void clear();
    public boolean containsKey(Object key);
    public boolean containsValue(double value);
    public void ensureCapacity(int desiredCapacity);
    public boolean isEmpty();
    public double get(Object key);
    public boolean increment(K key);
    public Iterator<Entry<K>> iterator();
    public Object[] keys();
    public K[] keys(K[] array);
    public double put(K key, double value);
    public void putAll(Map<? extends K, ? extends Double> map);
    public void putAll(ObjectDoubleMapWritable<K> map);
    public double putIfAbsent(K key, double value);
    public double remove(Object key);
    public int size();
    public double[] values();
    public double[] values(double[] array);
}
