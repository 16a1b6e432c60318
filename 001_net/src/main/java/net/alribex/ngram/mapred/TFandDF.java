/*
 * Pairs a term frequency and a document frequency as a Hadoop value, serialized as two longs in
 * that order; its package-private fields are summed in place by the reducers in this package.
 */
package net.alribex.ngram.mapred;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class TFandDF implements Writable {

    long tf = 0;
    long df = 0;

    public TFandDF() {
    }

    public TFandDF(long tf, long df) {
        this.tf = tf;
        this.df = df;
    }

    @Override
    public void write(DataOutput dataOutput) throws IOException {
        dataOutput.writeLong(tf);
        dataOutput.writeLong(df);
    }

    @Override
    public void readFields(DataInput dataInput) throws IOException {
        this.tf = dataInput.readLong();
        this.df = dataInput.readLong();
    }


    @Override
    public String toString() {
        return "TFandDF{" +
                "tf=" + tf +
                ", df=" + df +
                '}';
    }
}
