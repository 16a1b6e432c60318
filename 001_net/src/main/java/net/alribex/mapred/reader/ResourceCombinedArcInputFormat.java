/*
 * Packs whole ARC files into combined splits of at most 550 MiB and reads them through Hadoop's
 * CombineFileRecordReader, which builds one ResourceCombinedArcReader per file of the split.
 */
package net.alribex.mapred.reader;

import java.io.IOException;

import net.alribex.hbase.Resource;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReader;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;

public class ResourceCombinedArcInputFormat extends ResourceCombindedWarcInputFormat{
    public static String inputType="ARC";
    
    public ResourceCombinedArcInputFormat() {

        // explicitly set split size
        setMaxSplitSize(550L*1024L * 1024L);
    }
    
    @Override
    public RecordReader<Text, Resource> createRecordReader(InputSplit is, TaskAttemptContext tac) throws IOException {
        // One reader is made per file of the combined split, each with its split, context and index.
        return new CombineFileRecordReader<Text, Resource>((CombineFileSplit) is, tac, ResourceCombinedArcReader.class);
    }

    @Override
    protected void setMaxSplitSize(long maxSplitSize) {
        super.setMaxSplitSize(maxSplitSize);
    }

}
