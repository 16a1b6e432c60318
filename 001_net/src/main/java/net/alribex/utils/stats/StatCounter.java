/*
 * Accumulates a sum and a count of values under a string id and serializes them as a Hadoop
 * Writable. Counters with the same id compare equal and can be merged with addCounter. Ids pass
 * through a shared cache, so all counters with the same id hold one String instance.
 */
package net.alribex.utils.stats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.io.Writable;

public class StatCounter implements Writable {

    /**
     * Gains one entry per distinct id; nothing here removes entries.
     */
    private static final ConcurrentHashMap<String, String> ID_CACHE = new ConcurrentHashMap<String, String>();

    /** sum */
    double sum = 0;
    /** count */
    double number = 0;
    /** counter name id */
    String id;

    /**
     * default constructor for hadoop
     */
    public StatCounter() {
    }

    public StatCounter(String ID) {
        this.id = getIdFromCache(ID);
    }

    public void addValue(Number value) {
        this.sum += value.doubleValue();
        this.number++;
    }

    /**
     * Replaces both fields; the count goes through longValue, so 2.7 becomes 2.
     */
    public void setValue(Number value, Number number) {
        this.sum = value.doubleValue();
        this.number = number.longValue();
    }

    /**
     * Adds a pre-aggregated batch: 3 values totalling 12 raise the count by 3 and the sum by 12.
     */
    public void addAggregatedValues(int numberOfVals, Number value) {
        this.number += numberOfVals;
        this.sum += value.doubleValue();
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * Identity is the id alone, so counters with different sums are still equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof StatCounter && this.id.equals(((StatCounter) obj).id);
    }

    @Override
    public String toString() {

        NumberFormat nf = new DecimalFormat();
        // With no values the average is 0/0, which is NaN in double arithmetic.
        return id + ": sum: " + nf.format(sum) + ", avg: " + nf.format(sum / number) + ", num: " + nf.format(number);

    }

    /**
     * The order id, sum, count must match readFields and the subclasses that extend both methods.
     */
    public void write(DataOutput d) throws IOException {

        d.writeUTF(id);
        d.writeDouble(this.sum);
        d.writeDouble(this.number);
    }

    public void readFields(DataInput di) throws IOException {

        id = getIdFromCache(di.readUTF());
        sum = di.readDouble();
        number = di.readDouble();
    }

    /**
     * Adds both sum and count, so the average afterwards covers both counters' values.
     */
    public void addCounter(StatCounter counter) {
        if (counter.id.equals(this.id)) {
            this.sum += counter.sum;
            this.number += counter.number;
        } else {
            throw new RuntimeException(" Counters IDs dont match: " + id + " - " + counter.getId());
        }
    }

    public String getId() {
        return id;
    }

    public double getNumber() {
        return number;
    }

    public double getSum() {
        return sum;
    }

    /**
     * True if any prefix matches; with no prefixes it returns false.
     */
    public boolean hasPrefix(String... prefixes) {

        for (String prefix : prefixes) {
            if (id.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * putIfAbsent followed by get makes concurrent callers return whichever instance was stored
     * first.
     */
    private String getIdFromCache(String id) {
        String cachedId = ID_CACHE.get(id);
        if (cachedId == null) {
            ID_CACHE.putIfAbsent(id, id);
            cachedId = ID_CACHE.get(id);
        }
        return cachedId;
    }
}
