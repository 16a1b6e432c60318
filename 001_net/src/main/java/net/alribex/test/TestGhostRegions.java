/*
 * Finds region directories listed in a file whose key range still has rows in a table, and deletes
 * them. The constructor binds a ResourceColl to the table and reads the list file, filling two
 * index-aligned lists: the path from each line, and the HRegionInfo loaded from that path's
 * .regioninfo. testGhostRegionForInclusion then looks up each region's start and end key as row
 * keys. It removes the directory when both rows exist.
 */
package net.alribex.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.NotFoundException;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.utils.FixHBaseRegionInfo;
import net.alribex.utils.HdfsDir;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Class used to read in a list of ghost region dirs on HDFS (one path per
 * line, the path being the first tab-separated field), e.g.:
 /hbase/&lt;table&gt;/&lt;region&gt;/...
 */
public class TestGhostRegions {

    public ResourceColl coll;
    /**
     * Entry i here and entry i in ghostRegionInfos come from the same input line; both lists are
     * appended only together, which keeps their indexes matched.
     */
    public List<String>  ghostRegionPaths     = new ArrayList();
    public List<HRegionInfo>  ghostRegionInfos     = new ArrayList();

    public TestGhostRegions(Configuration conf, String tableName, String ghostFileName) throws MasterNotRunningException, ZooKeeperConnectionException, IOException, InstantiationException, IllegalAccessException {
        coll = new ResourceColl(conf);
        coll.useTable(tableName);
        // The file is read during construction, so a missing list file or an unreadable
        // .regioninfo makes the constructor throw.
        readInGhostRegionsFromFile(ghostFileName);
    }

    /**
     * Reads the ghost region paths from the given file and loads the
     * .regioninfo of each of them.
     *
     * @param ghostFileName
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void readInGhostRegionsFromFile(String ghostFileName) throws FileNotFoundException, IOException {
        System.out.println("Reading the ghost regions from file: " + ghostFileName);
        BufferedReader bf = new BufferedReader(new FileReader(new File(ghostFileName)));
        String line = null;
        while ((line = bf.readLine()) != null) {
            // A line without a tab yields the whole line as split[0]; any fields after the first
            // tab are ignored.
            String[] split = line.split("\t");
            String ghostRegionPath = split[0];
            
            ghostRegionPaths.add(ghostRegionPath);
            
            // The region info comes from the .regioninfo file inside that directory, read with the
            // collection's configuration.
            ghostRegionInfos.add(FixHBaseRegionInfo.readInRegionInfoFromFile(ghostRegionPath + "/.regioninfo", coll.getConfiguration()));
        }
        bf.close();
        System.out.println("Read regions info: " + ghostRegionInfos.size());
    }

    /**
     * Test if the ghost region belongs to the table; if both its start and
     * end keys are found, the ghost region dir is deleted
     *
     * @throws java.io.IOException
     */
    public void testGhostRegionForInclusion() throws MalformedURLException, IOException, InstantiationException, IllegalAccessException {        
        
        // Walking by index keeps each region info paired with the path it was read from.
        for (int i=0; i<ghostRegionInfos.size(); i++){
            HRegionInfo gri = ghostRegionInfos.get(i);
            
            String startKey=null, endKey=null;
            startKey = Bytes.toString(gri.getStartKey());
            endKey = Bytes.toString(gri.getEndKey());

            boolean startFound = false;
            boolean endFound = false;
            // A NotFoundException from getRow leaves the flag false and is only reported. Any
            // other exception from the lookup propagates and ends the whole pass.
            try {
                coll.getRow(startKey);
                startFound = true;
            } catch (NotFoundException ex) {
                System.out.println("Start key not found: " + startKey);
            }
            try {
                coll.getRow(endKey);
                endFound = true;
            } catch (NotFoundException ex) {
                System.out.println("End key not found: " + endKey);
            }
            // Only a region with both boundary keys present as rows is deleted; a region missing
            // either key is just reported.
            if (startFound && endFound) {
                
                String ghostRegionPathName = ghostRegionPaths.get(i);
                
                System.out.println("-- is SAFE: "+ ghostRegionPathName);
                HdfsDir d=new HdfsDir(FileSystem.get(coll.getConfiguration()), new Path(ghostRegionPathName) );
                
                // The boolean from delete is printed, not checked, so a failed delete still moves
                // on to the next region.
                boolean delete = d.delete();
                
                System.out.println("DELETED: "+delete+" : "+ghostRegionPathName);
            }
        }

    }

    
    
    /**
     * args[0] is the table name and args[1] the list file; fewer arguments end in an
     * ArrayIndexOutOfBoundsException before anything is read.
     */
    public static void main(String[] args) throws MasterNotRunningException, ZooKeeperConnectionException, IOException, MalformedURLException, InstantiationException, IllegalAccessException {
        Configuration conf = HBaseConfiguration.create();
        TestGhostRegions tg = new TestGhostRegions(conf, args[0], args[1]);
        tg.testGhostRegionForInclusion();
    }
}
