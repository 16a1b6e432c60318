/*
 * Turns each input file into one record, with the file's path as key and all its bytes as value.
 * isSplitable keeps every file in one split, so the reader sizes its buffer from the split length.
 * It reads the whole file on the first nextKeyValue and returns false on the next call.
 */
package net.alribex.mapred.reader;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * One record per input file: key is the file path, value the whole file content as text.
 */
public class WholeFileInputFormat extends FileInputFormat<Text, Text> {

    /**
     * Files are never cut, each one is a single record.
     */
    @Override
    protected boolean isSplitable(JobContext context, Path filename) {
        // Returning false gives each file a single split that covers all its bytes, which
        // nextKeyValue relies on.
        return false;
    }

    @Override
    public RecordReader<Text, Text> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
        return new WholeFileRecordReader();
    }

    public static class WholeFileRecordReader extends RecordReader<Text, Text> {
        private FileSplit split;
        private TaskAttemptContext context;
        private Text key;
        private Text value;
        private boolean processed = false;

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
            // The split and context are only stored here; the file is opened later, in
            // nextKeyValue.
            this.split = (FileSplit) split;
            this.context = context;
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            if (processed) {
                return false;
            }
            Path path = split.getPath();
            // the split covers the whole file, as files are not split
            byte[] content = new byte[(int) split.getLength()];
            FSDataInputStream in = path.getFileSystem(context.getConfiguration()).open(path);
            try {
                // readFully throws if the file ends before content.length bytes; the finally
                // closes the stream in both cases.
                IOUtils.readFully(in, content, 0, content.length);
            } finally {
                IOUtils.closeStream(in);
            }
            key = new Text(path.toString());
            // The bytes go into the Text unchanged; a 3-byte file gives a value of length 3.
            value = new Text(content);
            // With processed set, the next call returns false, so each reader gives exactly one
            // record.
            processed = true;
            return true;
        }

        @Override
        public Text getCurrentKey() throws IOException, InterruptedException {
            return key;
        }

        @Override
        public Text getCurrentValue() throws IOException, InterruptedException {
            return value;
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            return processed ? 1.0f : 0.0f;
        }

        @Override
        public void close() throws IOException {
            // the file is closed right after reading
        }
    }
}
