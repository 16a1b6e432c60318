/*
 * Adapts a Trove TObjectDoubleHashMap to the ObjectDoubleMapWritable interface by forwarding each
 * operation to the wrapped map, so values stay primitive doubles. The class is abstract and
 * defines no write or readFields of its own. Iteration wraps Trove's iterator and exposes each
 * pair through a single reused entry object.
 */
package net.alribex.hbase.impl;

import gnu.trove.iterator.TObjectDoubleIterator;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.io.Writable;

public abstract class ObjectDoubleHashMapWritable<K extends Writable>
                   extends AbstractObjectDoubleMapWritable<K> {
    /**
     * The only storage; every method forwards to it.
     */
    private TObjectDoubleHashMap<K> map;

    public ObjectDoubleHashMapWritable() {
        super();
        map = new TObjectDoubleHashMap<K>();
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
    public boolean containsValue(double value) {
        return map.containsValue(value);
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
     * A missing key yields Trove's no-entry value, which is 0 with the default constructor used
     * here.
     */
    @Override
    public double get(Object key) {
        return map.get(key);
    }

    /**
     * Trove adds one only to a key that is already present and returns false, without inserting,
     * when the key is absent.
     */
    @Override
    public boolean increment(K key) {
        return map.increment(key);
    }

    @Override
    public Iterator<Entry<K>> iterator() {
        return new IteratorImpl<K>(this);
    }

    @Override
    public Object[] keys() {
        return map.keys();
    }

    @Override
    public K[] keys(K[] array) {
        return map.keys(array);
    }

    @Override
    public double put(K key, double value) {
        return map.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends Double> map) {
        this.map.putAll(map);
    }

    /**
     * When the other map is the same hash-backed type, its Trove map is copied directly; otherwise
     * its entries are walked and put one at a time.
     */
    @Override
    public void putAll(ObjectDoubleMapWritable<K> map) {
        if (map instanceof ObjectDoubleHashMapWritable<?>) {
            this.map.putAll(((ObjectDoubleHashMapWritable<K>) map).map);
        }
        else {
            for (Entry<K> e : map) {
                this.map.put(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public double putIfAbsent(K key, double value) {
        return map.putIfAbsent(key, value);
    }

    @Override
    public double remove(Object key) {
        return map.remove(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public double[] values() {
        return map.values();
    }

    @Override
    public double[] values(double[] array) {
        return map.values(array);
    }

    /**
     * Mutable holder that IteratorImpl overwrites on every step.
     */
    private static class EntryImpl<K extends Writable>
                       implements ObjectDoubleMapWritable.Entry<K> {
        K key;
        double value;

        public K getKey() {
            return key;
        }

        public double getValue() {
            return value;
        }
    }

    /**
     * Reuses one entry per iterator, so callers must copy the key and value before the next call
     * to next.
     */
    private static class IteratorImpl<K extends Writable>
                          implements Iterator<ObjectDoubleMapWritable.Entry<K>> {
        private TObjectDoubleIterator<K> i;
        private EntryImpl<K> entry;

        IteratorImpl(ObjectDoubleHashMapWritable<K> map) {
            this.i = map.map.iterator();
            this.entry = new EntryImpl<K>();
        }

        public boolean hasNext() {
            return i.hasNext();
        }

        public EntryImpl<K> next() {
            // The Trove cursor must be advanced before key() and value() refer to the new pair.
            i.advance();
            entry.key = i.key();
            entry.value = i.value();
            return entry;
        }

        /**
         * Deletes the pair at the cursor from the backing map.
         */
        public void remove() {
            i.remove();
        }
    }
}
