/*
 * Reads one file of a combined split by building a plain FileSplit for that file and passing every
 * call on to a ResourceArcReader. CombineFileRecordReader creates it through the three-argument
 * constructor with the file's index and then calls initialize; close releases the wrapped reader.
 */
package net.alribex.mapred.reader;

import java.io.IOException;

import net.alribex.hbase.Resource;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class ResourceCombinedArcReader extends RecordReader<Text, Resource> {

    /**
     * Position of this reader's file in the combined split; the no-argument constructor leaves it
     * null, and initialize needs it set to look up the path, offset and length.
     */
    private Integer index=null;
    private CombineFileSplit split;
    private TaskAttemptContext context;
    private ResourceArcReader rr;

    public ResourceCombinedArcReader() {
    }

    public ResourceCombinedArcReader(CombineFileSplit split, TaskAttemptContext context, Integer index) throws IOException, InterruptedException {
        this.split = split;
        this.context=context;
        this.index=index;
        System.out.println("combinesplit: "+split);
    }


    @Override
    public void initialize(InputSplit genericSplit, TaskAttemptContext context) throws IOException, InterruptedException {
        this.split=(CombineFileSplit)genericSplit;
        this.context=context;
        System.out.println("combinesplit: "+split);
        // the file of this reader within the combined split
        FileSplit fileSplit=new FileSplit(split.getPath(index), split.getOffset(index), split.getLength(index), split.getLocations());

        // The wrapped reader is created on the first initialize and reused afterwards; either way
        // it is then initialized for this file's split.
        if(null==rr){
            rr = new ResourceArcReader(context, fileSplit);
        }
        System.out.println("fileSplit: "+fileSplit);
        rr.initialize(fileSplit, this.context);
    }


    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        return rr.nextKeyValue();
    }

    @Override
    public Text getCurrentKey() throws IOException, InterruptedException {
        return rr.getCurrentKey();
    }

    @Override
    public Resource getCurrentValue() throws IOException, InterruptedException {
        return rr.getCurrentValue();
    }

    @Override
    public float getProgress() throws IOException, InterruptedException {
        return rr.getProgress();
    }

    @Override
    public void close() throws IOException {
        // Clearing the reference makes a second close do nothing.
        if(rr!=null){
            rr.close();
            rr=null;
        }
    }
}
