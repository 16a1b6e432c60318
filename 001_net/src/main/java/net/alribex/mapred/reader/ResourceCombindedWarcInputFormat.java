/*
 * Packs whole WARC files into combined splits: isSplitable returns false, so
 * CombineFileInputFormat never cuts a file, and each combined split is handed to one
 * ResourceWarcReader.
 */
package net.alribex.mapred.reader;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.hbase.Resource;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;

public class ResourceCombindedWarcInputFormat extends  CombineFileInputFormat<Text, Resource> {

    /**
     * Static label; subclasses declare their own field of the same name, which hides this one
     * rather than overriding it.
     */
    public static String inputType="WARC";

    @Override
    protected boolean isSplitable(JobContext context, final Path filename) {
        return false;
    }

    @Override
    public RecordReader<Text, Resource> createRecordReader(InputSplit split,
            TaskAttemptContext context)
            throws IOException {
        try {
            return new ResourceWarcReader(context, split);
        } catch (InterruptedException ex) {
            // An interrupted reader construction is logged at SEVERE level and yields null instead
            // of a reader.
            Logger.getLogger(ResourceCombindedWarcInputFormat.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
