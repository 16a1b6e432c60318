package net.alribex.hbase.impl;

import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.io.Writable;

/**
 * Maps an HBase key type to an long (8 bytes) wrapper.
 * 
 *
 * @param <K> The type of key that the Map maps, should implements {@link Writable}
 *          so that it can be written to and read from a Hadoop serializable
 *          stream.
 */
public interface ObjectLongMapWritable<K extends Writable> extends Writable, Iterable<ObjectLongMapWritable.Entry<K>> {

    void clear();
    boolean containsKey(Object key);
    boolean containsValue(long val);
    void ensureCapacity(int desiredCapacity);
    boolean isEmpty();
    /**
     * Returns a long for a missing key as well, so a stored 0 may be indistinguishable from
     * absence depending on the implementation.
     */
    long get(Object key);
    /**
     * Returns whether the key was present; callers add the key themselves when it is not.
     */
    boolean increment(K key);
    @Override
    Iterator<Entry<K>> iterator();
    Object[] keys();
    K[] keys(K[] a);
    long put(K key, long value);
    void putAll(Map<? extends K, ? extends Long> map);
    void putAll(ObjectLongMapWritable<K> map);
    long putIfAbsent(K key, long value);
    long remove(Object key);
    int size();
    long[] values();
    long[] values(long[] array);

    interface Entry<K> {
        
        K getKey();
        long getValue();
    }
}
