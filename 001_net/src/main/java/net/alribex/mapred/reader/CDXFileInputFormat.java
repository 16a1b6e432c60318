/*
 * Turns the text lines of CDX index files into key/value records. Each parsable line becomes a
 * Text key holding the entry's URL and a Resource with one row version that records the archive
 * file name and offset under the meta family. CDXRecordReader wraps Hadoop's LineRecordReader and
 * parses every line it returns with CDXReader.parseLine, passing over lines that give no entry.
 */
package net.alribex.mapred.reader;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.io.CDXReader;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;

public class CDXFileInputFormat extends FileInputFormat<Text,Resource>{

    @Override
    public RecordReader<Text, Resource> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
        // A null delimiter makes LineRecordReader split on the default line endings; the framework
        // initializes it later through CDXRecordReader.initialize.
        LineRecordReader lineReader = new LineRecordReader(null);
        return new CDXRecordReader(lineReader);
    }

    @Override
    protected boolean isSplitable(JobContext context, Path filename) {
        // Splits may cut a line at any byte; LineRecordReader drops the partial first line of a
        // non-initial split and reads past the split end to finish its last line.
        return true;
    }

    public static class CDXRecordReader extends RecordReader<Text, Resource>{
        /**
         * Fixed timestamp given to every row version this reader creates.
         */
        public static final long DEFAULT_TIMESTAMP = 1988;

        private Resource resource;
        private Text key;
        private LineRecordReader lineReader;
        
        
        public CDXRecordReader(LineRecordReader reader) {
            lineReader = reader;
        }

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
            lineReader.initialize(split, context);
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            // New objects on each call, so a key or value returned earlier keeps its contents.
            resource = new Resource();
            key = new Text();
            CDXReader.CDXEntry entry = null;
            // skip lines that cannot be parsed as CDX entries
            while(entry==null){
                if(!lineReader.nextKeyValue())
                    return false;
                entry = CDXReader.parseLine(lineReader.getCurrentValue().toString());
            }
            key.set(entry.getUrl());
            resource.setKey(entry.getUrl());

            ResourceVersion version = resource.createRowVersion(DEFAULT_TIMESTAMP);
            version.setQualifierValue("meta", "archiveName", entry.getFile());
            version.setQualifierValue("meta", "archiveOffset", entry.getPosition());
            
            return true;
        }

        @Override
        public Text getCurrentKey() throws IOException, InterruptedException {
            return key;
        }

        @Override
        public Resource getCurrentValue() throws IOException, InterruptedException {
            return resource;
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            // Always reports zero; the wrapped line reader's progress is not consulted.
            return 0;
        }

        @Override
        public void close() throws IOException {
            lineReader.close();
        }
        
    }
}
