/*
 * Sets owner-only permissions, rwx for the owner and none for group or others, on the HDFS
 * directory given as the first argument. HdfsDir applies them recursively through the default file
 * system.
 */
package net.alribex.test;

import java.io.IOException;

import net.alribex.utils.HdfsDir;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.HBaseConfiguration;

public class TestTautologicProblem {
    
    public static void main(String[] args) throws IOException{
       String outputDir = args[0];
       Configuration conf = HBaseConfiguration.create();
       FileSystem fs = FileSystem.get(conf);
       HdfsDir outputHdfsDir = new HdfsDir(fs, new Path(outputDir));
       // ALL, NONE, NONE corresponds to mode 700.
       outputHdfsDir.setPermissionsRecursive(new FsPermission(FsAction.ALL, FsAction.NONE, FsAction.NONE));
    }
    
}
