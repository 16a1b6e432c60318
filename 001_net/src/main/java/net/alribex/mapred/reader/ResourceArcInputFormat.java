/*
 * Keeps the split handling of ResourceWarcInputFormat but reads each split with ResourceArcReader,
 * which scans for gzip-compressed records; the static inputType field labels the format as ARC.
 */
package net.alribex.mapred.reader;

import java.io.IOException;

import net.alribex.hbase.Resource;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class ResourceArcInputFormat extends ResourceWarcInputFormat{
    public static String inputType="ARC";

    @Override
    public RecordReader<Text, Resource> createRecordReader(InputSplit is, TaskAttemptContext tac) throws IOException, InterruptedException {
        return new ResourceArcReader(tac, is);
    }

}
