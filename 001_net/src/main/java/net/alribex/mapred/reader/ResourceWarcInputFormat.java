package net.alribex.mapred.reader;

import java.io.IOException;

import net.alribex.hbase.Resource;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * Input format for gzip-per-record WARC files: key is the URL, value the Resource. Files are
 * split like any other file; the reader finds the first record of a split by searching for a
 * gzip header.
 */
public class ResourceWarcInputFormat extends FileInputFormat<Text, Resource> {
    /**
     * Static and mutable, so code that reads it sees whatever value was last assigned.
     */
    public static String inputType = "WARC";

    @Override
    public RecordReader<Text, Resource> createRecordReader(InputSplit is, TaskAttemptContext tac) throws IOException, InterruptedException {
        // The reader opens its split in its constructor. The framework's later initialize call
        // closes that stream and opens the split again.
        return new ResourceWarcReader(tac, is);
    }
}
