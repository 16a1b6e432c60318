package net.alribex.hbase.impl;

import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.io.Writable;

/**
 * Maps an HBase key type to an int (4 bytes) wrapper.
 * 
 *
 * @param <K> The type of key that the Map maps, should implements {@link Writable}
 *          so that it can be written to and read from a Hadoop serializable
 *          stream.
 */
public interface ObjectIntMapWritable<K extends Writable> extends Writable, Iterable<ObjectIntMapWritable.Entry<K>> {

    void clear();
    boolean containsKey(Object key);
    boolean containsValue(int val);
    void ensureCapacity(int desiredCapacity);
    boolean isEmpty();
    /**
     * Returns an int for a missing key as well, so a stored 0 may be indistinguishable from
     * absence depending on the implementation.
     */
    int get(Object key);
    /**
     * Returns whether the key was present; an absent key is not inserted by this call.
     */
    boolean increment(K key);
    @Override
    Iterator<Entry<K>> iterator();
    Object[] keys();
    K[] keys(K[] a);
    int put(K key, int value);
    void putAll(Map<? extends K, ? extends Integer> map);
    void putAll(ObjectIntMapWritable<K> map);
    int putIfAbsent(K key, int value);
    int remove(Object key);
    int size();
    int[] values();
    int[] values(int[] array);

    interface Entry<K> {
        
        K getKey();
        int getValue();
    }
}
