/*
 * Chooses a record reader by file name. createLocalReader builds a configuration, a single split
 * covering the whole file and a fresh task context for reading a file outside a running job, then
 * passes them to createReader.
 */
package net.alribex.mapred.reader;

import java.io.IOException;

import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;

public class ResourceReaderFactory {

    public static RecordReader<?, Resource> createLocalReader(String fileName) throws IOException,InterruptedException {
        Configuration conf = new Configuration();

        conf.setBoolean(Collection.TOO_LARGE_IGNORE_REF, true);
        conf.set(Collection.TOO_LARGE_DIR_REF, "tmp");
        Path path = new Path(fileName);
        FileSystem fs = path.getFileSystem(conf);
        long fileLen = fs.getFileStatus(path).getLen();
        // One split from byte 0 to the file length, with no host locations.
        FileSplit inputSplit = new FileSplit(new Path(fileName), 0, fileLen, new String[0]);
        TaskAttemptContext taskContext = new TaskAttemptContextImpl (conf, new TaskAttemptID());

        return createReader(fileName, conf, inputSplit, taskContext);
    }

    public static RecordReader<?, Resource> createReader (String fileName, Configuration conf, FileSplit split,
                                                          TaskAttemptContext ctx) throws IOException,InterruptedException {
        // The lowercased name decides the reader, so name.WARC.GZ gets a ResourceWarcReader, and
        // name.warc.gz misses the first test because its last seven characters are warc.gz, not
        // .arc.gz. The file itself is opened from the split's path, not from fileName.
        if (fileName.toLowerCase().endsWith(".arc.gz"))
            return new ResourceArcReader(ctx, split);
        else if (fileName.toLowerCase().endsWith(".warc.gz"))
            return new ResourceWarcReader(ctx, split);
        
        else {
            throw new RuntimeException ("Not supported file extension in "+fileName);
        }
    }
}
