/*
 * Holds a key-to-long mapping in a Trove primitive hash map, handing every map operation straight
 * to that one private map so long values are never boxed. Iteration goes through IteratorImpl,
 * which walks the Trove map's own iterator and exposes each position as an Entry, while putAll can
 * copy another instance's map directly.
 */
package net.alribex.hbase.impl;

import gnu.trove.iterator.TObjectLongIterator;
import gnu.trove.map.hash.TObjectLongHashMap;

import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.io.Writable;

/**
 * Hash based {@link ObjectLongMapWritable} backed by a {@link TObjectLongHashMap}.
 * 
 *
 * @param <K> The type of key that the Map maps, should implements {@link Writable}
 *          so that it can be written to and read from a Hadoop serializable
 *          stream.
 */
public abstract class ObjectLongHashMapWritable<K extends Writable> extends AbstractObjectLongMapWritable<K> {

    private TObjectLongHashMap<K> map;

    public ObjectLongHashMapWritable() {
        this.map = new TObjectLongHashMap<K>();
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(long val) {
        return map.containsValue(val);
    }

    @Override
    public void ensureCapacity(int desiredCapacity) {
        map.ensureCapacity(desiredCapacity);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * A missing key yields the Trove map's no-entry value rather than null, so a stored value
     * equal to it can't be told apart from absence without containsKey.
     */
    @Override
    public long get(Object key) {
        return map.get(key);
    }

    /**
     * Trove only bumps an existing value and returns false when the key is absent, adding nothing,
     * so callers must put an initial value themselves.
     */
    @Override
    public boolean increment(K key) {
        return map.increment(key);
    }

    @Override
    public Iterator<ObjectLongMapWritable.Entry<K>> iterator() {
        return new IteratorImpl<K>(this);
    }

    @Override
    public Object[] keys() {
        return map.keys();
    }

    @Override
    public K[] keys(K[] a) {
        // The Trove call returns Object[] statically; the unchecked cast holds only when the array
        // it fills has K's runtime type.
        return (K[]) map.keys(a);
    }

    @Override
    public long put(K key, long value) {
        return map.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends Long> map) {
        this.map.putAll(map);
    }

    @Override
    public void putAll(ObjectLongMapWritable<K> map) {
        // Another hash-backed instance hands over its Trove map whole; any other implementation is
        // copied entry by entry through its iterator.
        if (map instanceof ObjectLongHashMapWritable) {
            // avoids iterator round trip if possible
            this.map.putAll(((ObjectLongHashMapWritable<K>) map).map);
        } else {
            for (ObjectLongMapWritable.Entry<K> e : map) {
                this.map.put(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public long putIfAbsent(K key, long value) {
        return map.putIfAbsent(key, value);
    }

    @Override
    public long remove(Object key) {
        return map.remove(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public long[] values() {
        return map.values();
    }

    @Override
    public long[] values(long[] array) {
        return map.values(array);
    }

    private static class EntryImpl<K extends Writable> implements ObjectLongMapWritable.Entry<K> {

        K key;
        long value;

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public long getValue() {
            return value;
        }
    }

    private static class IteratorImpl<K extends Writable> implements Iterator<ObjectLongMapWritable.Entry<K>> {

        private TObjectLongIterator<K> i;
        private EntryImpl<K> entry;

        IteratorImpl(ObjectLongHashMapWritable<K> map) {
            this.i = map.map.iterator();
            entry = new EntryImpl<K>();
        }

        @Override
        public boolean hasNext() {
            return i.hasNext();
        }

        /**
         * The same EntryImpl is overwritten and returned on each call, so a caller keeping entries
         * across iterations sees only the latest key and value and must copy them before calling
         * next again.
         */
        @Override
        public EntryImpl<K> next() {
            i.advance();
            entry.key = i.key();
            entry.value = i.value();
            return entry;
        }

        @Override
        public void remove() {
            i.remove();
        }
    }
}
