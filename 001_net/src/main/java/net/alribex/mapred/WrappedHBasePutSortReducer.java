/*
 * Subclass of HBase's PutSortReducer whose setup, cleanup and reduce only call the superclass, so
 * it behaves just like PutSortReducer.
 */
package net.alribex.mapred;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.PutSortReducer;
import org.apache.hadoop.mapreduce.Reducer;

public class WrappedHBasePutSortReducer extends PutSortReducer{

    @Override
    public void setup(Reducer.Context context) throws IOException, InterruptedException {
        super.setup(context);
    }

    @Override
    public void cleanup(Reducer.Context context) throws IOException, InterruptedException {
        super.cleanup(context);
    }

    @Override
    protected void reduce(ImmutableBytesWritable row, Iterable puts, Reducer.Context context) throws IOException, InterruptedException {
        // The raw Iterable is passed on unchanged, and PutSortReducer reads its elements as Put
        // objects.
        super.reduce(row, puts, context);
    }
    
}
