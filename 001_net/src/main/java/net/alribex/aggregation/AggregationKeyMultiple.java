/*
 * Serves as a Hadoop map-output key made of an aggregation id plus an ordered list of group-by
 * values of any WritableComparable type. Each value's class is recorded beside it, so write can
 * emit the class names and readFields can rebuild values of the right types with no schema known
 * in advance. Ordering, hashing and equality combine the id and the values, so keys group
 * correctly in the sort and shuffle. main round-trips two keys through one byte stream.
 */
package net.alribex.aggregation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;

/**
 * 
 * Defines the key centered around a single aggregation, and any number of
 * aggregation on values; so for example, website host may be the aggregation.
 * Website Host could also have a category and year as known aggregation on
 * values. These values are always grouped together for aggregation on values.
 *
 * So, group bys with 1, 3, and possibly many more columns can be accomplished,
 * rather than having duplicate AggregationTypes and more and more long
 * aggregation on values columns for AggregationTypes to match up.
 * 
 */
public class AggregationKeyMultiple implements WritableComparable<AggregationKeyMultiple> {

    /**
     * Identifier of the aggregation this key belongs to
     */
    Text aggregationID;
    /**
     * Classes of the aggregation on values, in the same order as the values
     */
    List<Class<WritableComparable>> aggregationOnValuesClasses;

    /**
     * Values the aggregation is grouped on
     */
    List<WritableComparable> aggregationOnValues;

    /**
     * Starts with an empty id and empty lists so readFields can fill a key created through this
     * constructor.
     */
    public AggregationKeyMultiple() {
        aggregationID = new Text();
        aggregationOnValuesClasses = new ArrayList<Class<WritableComparable>>();
        aggregationOnValues = new ArrayList<WritableComparable>();
    }

    /**
     * Every element must be a WritableComparable; any other Writable fails the cast with a
     * ClassCastException. Values keep their list order, which is the order compareTo uses.
     */
    public AggregationKeyMultiple(Text text, List<Writable> aggregationValues) {

        this();
        setAggregationID(text);
        Iterator<Writable> it = aggregationValues.iterator();
        while (it.hasNext()) {
            WritableComparable val = (WritableComparable) it.next();
            addAggregationOnValue(val);
        }
    }

    // Each value is written as its class name on one line followed by its serialized form
    @Override
    public void write(DataOutput d) throws IOException {
        // Layout: the Text id, an int count, then per value its class name line and its bytes;
        // readFields reads them back in exactly this order. writeBytes keeps only the low byte of
        // each character.
        aggregationID.write(d);
        d.writeInt(aggregationOnValuesClasses.size());
        for (int i = 0; i < aggregationOnValuesClasses.size(); i++) {
            Class<WritableComparable> cl = aggregationOnValuesClasses.get(i);
            WritableComparable val = aggregationOnValues.get(i);
            d.writeBytes(cl.getName() + "\n");
            val.write(d);
        }
    }

    /**
     * Creates a new id instead of reading into the old one, because the old Text may be a caller's
     * object set through setAggregationID.
     */
    public void clearValues() {
        aggregationID = new Text();
        aggregationOnValuesClasses = new ArrayList<Class<WritableComparable>>();
        aggregationOnValues = new ArrayList<WritableComparable>();
    }

    @Override
    public void readFields(DataInput di) throws IOException {

        // A key object can be read into more than once, so old values are dropped first; otherwise
        // the new values would be appended after the previous record's.
        clearValues();
        aggregationID.readFields(di);
        int numAggs = di.readInt();
        for (int i = 0; i < numAggs; i++) {
            // readLine stops at the newline that write appended after the class name.
            String str = di.readLine();
            Class<WritableComparable> cl = null;
            try {
                // The binary name written by write is resolved with Class.forName.
                cl = (Class<WritableComparable>) Class.forName(str);

                // Each value class needs an accessible no-argument constructor; otherwise the
                // reflection error is logged and rethrown as an IOException, as is an unknown
                // class name.
                WritableComparable newInstance = cl.newInstance();
                newInstance.readFields(di);
                addAggregationOnValue(newInstance);


            } catch (InstantiationException ex) {
                Logger.getLogger(AggregationKeyMultiple.class.getName()).log(Level.SEVERE, null, ex);
                throw new IOException(ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(AggregationKeyMultiple.class.getName()).log(Level.SEVERE, null, ex);
                throw new IOException(ex);
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(AggregationKeyMultiple.class.getName()).log(Level.SEVERE, null, ex);
                throw new IOException(ex);
            }

        }
    }

    public void setAggregationID(Text aggregationID) {
        // Stores the given Text itself, not a copy.
        this.aggregationID = aggregationID;
    }

    public Text getAggregationID() {
        return aggregationID;
    }

    public void addAggregationOnValue(WritableComparable value) {

        // The runtime class is recorded, so a subclass instance is rebuilt as that subclass on
        // read.
        Class<WritableComparable> clazz = (Class<WritableComparable>) value.getClass();
        aggregationOnValuesClasses.add(clazz);
        aggregationOnValues.add(value);

    }

    public WritableComparable getAggregationOnValue(int index) {
        return aggregationOnValues.get(index);
    }

    /**
     *
     * @return A Text version of the entire list of aggregations on values
     */
    public Text getCompoundAggOnValue() {
        // For id "agg1" and values "aaa", "bbb" this yields "agg1 aaa bbb " with a trailing space.
        StringBuilder sb = new StringBuilder();
        sb.append(getAggregationID()).append(" ");
        for (WritableComparable aggVal : aggregationOnValues) {
            sb.append(aggVal.toString()).append(" ");
        }
        return new Text(sb.toString());
    }

    @Override
    public int compareTo(AggregationKeyMultiple o) {

        // The other key is compared against this one, so keys order by descending id and, for
        // equal ids, by descending values in list order.
        int compareTo1 = o.getAggregationID().compareTo(getAggregationID());
        if (compareTo1 == 0) {
            // Loops over this key's values and reads the other key at the same positions, so both
            // keys are expected to hold the same number of values; equal values throughout give 0.
            for (int i = 0; i < aggregationOnValues.size(); i++) {
                int compareTo2 = (((WritableComparable)o.getAggregationOnValue(i)).compareTo(getAggregationOnValue(i)));
                if (compareTo2 != 0) {
                    return compareTo2;
                }
            }
            return 0;
        } else {
            return compareTo1;
        }

    }

    @Override
    public String toString() {

        StringBuilder str = new StringBuilder();
        str.append(getAggregationID()).append("\n");
        for (int i = 0; i < aggregationOnValues.size(); i++) {
            // Each value prints on its own line after its class's canonical name, e.g.
            // "org.apache.hadoop.io.Text: aaa".
            str.append(aggregationOnValuesClasses.get(i).getCanonicalName()).append(": ").append(getAggregationOnValue(i)).append("\n");
        }
        return str.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Multiplies by 31 and adds the id's hash, then each value's hash in order; the recorded
        // classes are left out, as in equals.
        result = prime * result + ((aggregationID == null) ? 0 : aggregationID.hashCode());
        if ( aggregationOnValues != null ) {
            for (WritableComparable<?> comp : aggregationOnValues) {
                result = prime * result + comp.hashCode();
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AggregationKeyMultiple other = (AggregationKeyMultiple) obj;
        if (aggregationID == null) {
            if (other.aggregationID != null) {
                return false;
            }
        } else if (!aggregationID.equals(other.aggregationID)) {
            return false;
        }
        if (aggregationOnValues == null) {
            if (other.aggregationOnValues != null) {
                return false;
            }
        } else if (!aggregationOnValues.equals(other.aggregationOnValues)) {
            return false;
        }
        return true;
    }

    public static void main(String[] args) throws IOException {

        AggregationKeyMultiple agg = new AggregationKeyMultiple();
        agg.setAggregationID(new Text("agg1"));
        Text t = new Text("aaa");
        Text t2 = new Text("bbb");
        Text t3 = new Text("ccc");
        IntWritable i = new IntWritable(1);
        agg.addAggregationOnValue(t);
        agg.addAggregationOnValue(t2);
        agg.addAggregationOnValue(i);

        List l = new ArrayList();
        l.add(t2);
        l.add(t3);
        AggregationKeyMultiple agg3 = new AggregationKeyMultiple(new Text("agg3"), l);


        System.out.println(agg);

        // Both keys go into one stream and are read back one after another; each readFields
        // consumes exactly one key because the count says how many values follow.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(baos);
        agg.write(dataOutputStream);
        agg3.write(dataOutputStream);


        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        DataInputStream dis = new DataInputStream(bais);

        AggregationKeyMultiple agg2 = new AggregationKeyMultiple();
        agg2.readFields(dis);
        System.out.println("r1:");
        System.out.println(agg2);

        agg2 = new AggregationKeyMultiple();
        agg2.readFields(dis);
        System.out.println("r2:");
        System.out.println(agg2);
        System.out.println(agg2.getCompoundAggOnValue());
        System.out.println(agg3);
    }

}
