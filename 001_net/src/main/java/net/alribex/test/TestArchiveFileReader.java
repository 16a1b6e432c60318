/*
 * Command-line check that reads a whole archive file through ResourceArcReader and prints how many
 * records it returns. The too-large directory and the ignore flag are set in the configuration
 * before the reader is built. The finally block releases the MimeDetection instance and prints the
 * count and the TrackerNumber timings even when reading fails.
 */
package net.alribex.test;

import java.io.DataInputStream;
import java.io.IOException;

import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;
import net.alribex.mapred.reader.ResourceArcReader;
import net.alribex.utils.MimeDetection;
import net.alribex.utils.TrackerNumber;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;

public class TestArchiveFileReader {

    DataInputStream inputStream;

   
    public static void testSplitArchiveFileRecordReader(String pathToFile,
            Class<? extends RecordReader<Text, Resource>> archiveFileReader)
            throws IOException, InterruptedException {
        TrackerNumber tracker = new TrackerNumber();
        System.out.println(pathToFile);
        Path p = new Path(pathToFile);
        long start = 0;
        // This is the file length. FileSplit takes a length as its third argument, so the split
        // covers the file from byte 0 to its end.
        long end = p.getFileSystem(new Configuration()).getFileStatus(p)
                .getLen();

        InputSplit is = new FileSplit(p, start, end, new String[1]);

        Configuration configuration = new Configuration();
        Collection.setTooLargeDir(configuration, "/tmp/too_large");
        configuration.setBoolean(Collection.TOO_LARGE_IGNORE_REF, true);
        MimeDetection mimeDetect = new MimeDetection(configuration);

        ResourceArcReader reader = new ResourceArcReader(
                new TaskAttemptContextImpl(configuration, new TaskAttemptID()),
                is);
        int counter = 0;

        try {
            Resource res = new Resource();
            // Each record overwrites res, so only the running count is kept.
            while (reader.nextKeyValue()) {
                res = reader.getCurrentValue();
                System.out.println("counter: " + counter);
                counter++;
            }
        } finally {
            mimeDetect.destroy();
        
            System.out.println("final counter: " + counter);
            tracker.outProgressAll(true);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // Used only when no path is given as the first argument.
        String fileName = "/home/user/data/sample-crawl-20120216070700957-00001.warc.gz";
        if (args.length > 0)
            fileName = args[0];

        testSplitArchiveFileRecordReader(fileName, ResourceArcReader.class);
    }
}
