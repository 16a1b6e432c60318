/*
 * Dumps the first three records of a Hadoop SequenceFile whose keys are Text and whose values are
 * HBase Puts. For each record it prints the key, the meta:statusCode and meta:detectedMime values,
 * a Resource wrapping the record, and the raw Result. putToResult turns each Put into a Result so
 * the Result and Resource accessors can read it. getNewestSubDirPath, which is separate from that
 * path, picks the most recently modified subdirectory of a path.
 */
package net.alribex.test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.alribex.hbase.Resource;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;

public class TestTicaliSideMaterialization {

    public Result putToResult(Put p){
        List bigList = new ArrayList();
        // Collects the cells of every family into one set ordered by KeyValue.COMPARATOR, the
        // order a Result keeps its cells in. Cells that compare equal are kept once.
        TreeSet<KeyValue> ts = new TreeSet<KeyValue>(KeyValue.COMPARATOR);
        for (List<KeyValue> kvs: p.getFamilyMap().values()) {
            ts.addAll(kvs);
        }
        bigList.addAll(ts);
        return new Result(bigList);
    }
    
    public Path getNewestSubDirPath(Configuration conf, Path path) throws IOException{
        FileSystem fs = FileSystem.get(conf);
        FileStatus[] listStatus = fs.listStatus(path);
        long newest = Long.MIN_VALUE;
        Path newestSubdir = null;
        
        for (FileStatus stat : listStatus) {
            long modificationTime = stat.getModificationTime();
            // The strict comparison keeps the first listed directory on ties in modification time.
            // The method returns null if the path holds no directories.
            if(stat.isDirectory() && modificationTime > newest){
                newest = modificationTime;
                newestSubdir = stat.getPath();
            }
        }
        
        return newestSubdir;
    }
    
    public void readPutFile(Configuration conf, String path) throws IOException{
        int counter = 0;
        FileSystem fs = FileSystem.get(conf);
        SequenceFile.Reader reader = new SequenceFile.Reader(fs, new Path(path), conf);
        // reader.next refills the same key and val objects on each iteration.
        Text key = new Text();
        Put val = new Put();
        // Only dump the first three entries
        while(reader.next(key, val)){
            System.out.println(key);
            Result res = putToResult(val);
            System.out.println(Bytes.toString(res.getValue(Bytes.toBytes("meta"), Bytes.toBytes("statusCode"))));
            System.out.println(Bytes.toString(res.getValue(Bytes.toBytes("meta"), Bytes.toBytes("detectedMime"))));
            Resource resource = new Resource();
            resource.wrapResult(res);
            System.out.println(resource);
            System.out.println(res);
            // Pre-increment stops the loop right after the third record. Shorter files end when
            // next returns false.
            if(++counter == 3){
                break;
            }
        }
    }
    
    public static void main(String[] args) throws IOException{
        TestTicaliSideMaterialization t = new TestTicaliSideMaterialization();
        t.readPutFile(new Configuration(), args[0]);
    }
    
}
