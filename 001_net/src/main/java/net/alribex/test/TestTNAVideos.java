/*
 * Lists the URLs from a text file that have no row in the "tnavideos" HBase table, printing each
 * one on its own line. main passes the file path to test, which builds an HBase configuration,
 * opens the table, and reads the first space-separated token of every line. It then looks up each
 * URL by its HostNameReverser.reverse form, and a NotFoundException from getRow marks that URL as
 * missing.
 */
package net.alribex.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.NotFoundException;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.utils.HostNameReverser;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;

public class TestTNAVideos {
    
    /**
     * Holds the URLs read by test; each call to test replaces the list with the file's contents.
     */
    List<String> urls = new ArrayList<String>();
    
    /**
     * Sets the HBase master and ZooKeeper quorum explicitly instead of relying only on the values
     * from the classpath configuration.
     */
    public static Configuration getMyConfiguration(){
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.master", "hbase-node.example:9400");
        conf.set("hbase.zookeeper.quorum", "hbase-node.example");        
        return conf;
    }
    
    public void test(String urlsFileName) throws IOException, InstantiationException, IllegalAccessException {
        
        Configuration conf = getMyConfiguration();
        ResourceColl coll = new ResourceColl(conf);
        coll.useTable("tnavideos");
        
        urls = readInLinesFromFile(urlsFileName);
        
        // Print every URL that has no row in the table
        for(String url : urls){
            Resource row = null;
            try{
                // Rows are keyed by the reversed form of the URL, so the lookup must use the same
                // transform.
                row = coll.getRow(HostNameReverser.reverse(url));
            }catch(NotFoundException ex){
                System.out.println(url);
            }
            
        }
        
        
    }

    
    public List<String> readInLinesFromFile(String fileName) throws FileNotFoundException, IOException{
        BufferedReader reader = new BufferedReader(new FileReader(new File(fileName)));
        String line = null;
        List<String> words = new ArrayList<String>();
        while ((line = reader.readLine()) != null) {
            String[] split = line.split(" ");            
            words.add(split[0].toString());
        }
        reader.close();
        return words;
    }
    
    
    public static void main(String[] args) throws IOException, InstantiationException, IllegalAccessException{
        TestTNAVideos tn = new TestTNAVideos();
        tn.test(args[0]);
    }
    
}
