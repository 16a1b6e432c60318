/*
 * A Hadoop key that groups results by an aggregation id, held in the schema, plus an ordered list
 * of named values. Three parallel lists hold each value's class, the value and its name at the
 * same index. write emits the id, the count and then each entry, and readFields clears the lists
 * and rebuilds them in that same order through addAggregationOnValue. compareTo orders by id and
 * then by values, equals is defined through compareTo, and hashCode uses only the values.
 */
package net.alribex.extractor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.extractor.feature.AggregationKeySchema;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

/**
 * AggregationKey is a special object to express aggregation intentions. It expects a set of values
 * that will be used to group the results by.
 *
 */
public class AggregationKey implements WritableComparable<AggregationKey> {

    /**
     * readFields overwrites the id through this object, which the second constructor takes from
     * the caller.
     */
    private AggregationKeySchema schema;

    /**
     * Index i in this list, the value list and the name list describes one entry;
     * addAggregationOnValue appends to all three together.
     */
    List<Class<WritableComparable>> aggregationOnValuesClasses = new ArrayList<Class<WritableComparable>>();
    //could be more properly typed
    List<WritableComparable> aggregationOnValues = new ArrayList<WritableComparable>();
    List<String> aggregationKeyNames = new ArrayList<String>();

    public AggregationKey() {
        this.schema = new AggregationKeySchema();
    }

    public AggregationKey(AggregationKeySchema theSchema) {
        this.schema = theSchema;
    }

    public List<WritableComparable> getKeyValues() {
        return aggregationOnValues;
    }

    /**
     * Clear all the fields.
     * Used to prepare for deserialization.
     */
    public void clearValues() {
        // Fresh lists are assigned rather than cleared, so a list returned earlier by getKeyValues
        // keeps its old contents.
        aggregationOnValuesClasses = new ArrayList<Class<WritableComparable>>();
        aggregationOnValues = new ArrayList<WritableComparable>();
        aggregationKeyNames = new ArrayList<String>();
    }

    public void write(DataOutput out) throws IOException {
        //write id
        out.writeInt(schema.getAggregationId());
        //write number of key/values
        out.writeInt(aggregationOnValuesClasses.size());

        // The count written above comes from the class list, so the value and name lists must be
        // at least as long.
        for (int i = 0; i < aggregationOnValuesClasses.size(); i++) {
            Class<WritableComparable> cl = aggregationOnValuesClasses.get(i);
            WritableComparable val = aggregationOnValues.get(i);
                        
            //write the key name
            out.writeUTF(aggregationKeyNames.get(i));
            //write the writable class
            out.writeUTF(cl.getName());
            //write the actual object
            val.write(out);
        }
    }

    public void readFields(DataInput in) throws IOException {
        clearValues();
        // The id comes first, mirroring write.
        schema.setAggregationId(in.readInt());

        int numAggs = in.readInt();
        for (int i = 0; i < numAggs; i++) {

            String name = in.readUTF();
            String className = in.readUTF();
            try {
                // A class that cannot be loaded or built fails the read, since its value bytes
                // cannot be skipped and the rest of the stream would be read out of step.
                Class<WritableComparable> cl = (Class<WritableComparable>) Class.forName(className);
                // The value class needs a no-argument constructor that can be reached; otherwise
                // the read fails with an IOException.
                WritableComparable newInstance = cl.newInstance();
                newInstance.readFields(in);
                // Going through addAggregationOnValue records the class from the new instance,
                // keeping the three lists in step.
                addAggregationOnValue(name, newInstance);
            } catch (InstantiationException ex) {
                Logger.getLogger(AggregationKey.class.getName()).log(Level.SEVERE, null, ex);
                throw new IOException(ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(AggregationKey.class.getName()).log(Level.SEVERE, null, ex);
                throw new IOException(ex);
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(AggregationKey.class.getName()).log(Level.SEVERE, null, ex);
                throw new IOException(ex);
            }

        }
    }

    public void addAggregationOnValue(String name, WritableComparable value) {
        Class<WritableComparable> clazz = (Class<WritableComparable>) value.getClass();
        aggregationOnValuesClasses.add(clazz);
        aggregationOnValues.add(value);
        aggregationKeyNames.add(name);
    }

    public WritableComparable getAggregationOnValue(int index) {
        return aggregationOnValues.get(index);
    }
    
    public String getAggregationKeyName(int index) {
        return aggregationKeyNames.get(index);
    }

    /**
     * For example, id 7 with values "a" and 5 gives "7 a 5 ", with a trailing space.
     */
    public Text getCompoundAggOnValue() {
        StringBuilder sb = new StringBuilder();
        sb.append(schema.getAggregationId()).append(" ");
        for (WritableComparable aggVal : aggregationOnValues) {
            sb.append(aggVal.toString()).append(" ");
        }
        return new Text(sb.toString());
    }

    public int getAggregationId() {
        return schema.getAggregationId();
    }

    @Override
    public int compareTo(AggregationKey o) {
        // Negative when this key's id is smaller, so keys sort by id first.
        int compareTo1 = (getAggregationId() - o.getAggregationId());
        if (compareTo1 == 0) {
            // Loops over this key's value count, and each pair is compared as the other key's
            // value against this one. Equal ids therefore sort by values in descending order: with
            // values 1 here and 2 there, the result is positive. If this key's values match the
            // start of a longer key, the result is 0.
            for (int i = 0; i < aggregationOnValues.size(); i++) {
                int compareTo2 = o.getAggregationOnValue(i).compareTo(getAggregationOnValue(i));
                if (compareTo2 != 0) {
                    return compareTo2;
                }
            }
            //same schema and same values
            return 0;
        } else {
            return compareTo1;
        }

    }
    
    @Override
    public boolean equals(Object o) {
        // Keys are equal exactly when compareTo returns 0.
        if(o instanceof AggregationKey) {
            int cmp = compareTo((AggregationKey)o);
            
            return cmp == 0;
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        // The id is not hashed. For example, a single value whose hash is h gives 31 + h.
        final int prime = 31;
        int result = 1;
        if(aggregationOnValues != null) {
            for(WritableComparable<?> comp : aggregationOnValues) {
                result = prime * result + comp.hashCode();
            }
        }
        
        return result;
    }
    
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        
        str.append("AggrKey(");
        str.append("ID: " + getAggregationId()).append(", ");
        for(int i=0; i < aggregationOnValues.size(); i++) {
            // Each entry is labelled by its value's class name, not by its key name.
            str.append(aggregationOnValuesClasses.get(i).getCanonicalName()).append(": ").append(getAggregationOnValue(i));
            if(i < aggregationOnValues.size()-1) {
                str.append(",");
            }
        }
        str.append(")");
        
        return str.toString();
    }
    
}
