package net.alribex.forest.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by value, and entries with equal values by key.
 */
public class ValueThenKeyComparator<K extends Comparable<? super K>, V extends Comparable<? super V>>
        implements Comparator<Map.Entry<K, V>> {

    @Override
    public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
        int cmp = a.getValue().compareTo(b.getValue());
        if (cmp != 0) {
            return cmp;
        }
        // Ties on value are broken by key, so entries with distinct keys never compare equal. Null
        // values or keys throw.
        return a.getKey().compareTo(b.getKey());
    }
}
