/*
 * Emits every outlink whose domain ends in one of the generic suffixes, each distinct URL once.
 * Mapper1 walks the outlinks of every version of a row, passes each URL read from an even position
 * to getPLD with onlyGeneric set, and writes it when the result is non-empty. Reducer1 serves as
 * combiner and reducer and collapses duplicate URLs, while getPLD relies on HostNameReverser to
 * extract the domain.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.HostNameReverser;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * Reads all the pages and extracts the outlinks and filters them by 
 * pld (generic and non generic) or by pld and tld (generic)
 */
public class FilteredPLDOutlinksFromOutlinks 
extends ResourceMapReduceHBaseInSpec<Text, Text, Text,Text, TextOutputFormat<Text,Text>> {

  @Override
  public String[] getRequiredColumnFamilies() {
    String[] strs = { "webgraph"};
    return strs;
  }

  
  @Override
  public Class<? extends Mapper<Text, Resource, Text, Text>> getMapperClass()
      throws ClassNotFoundException {
    return Mapper1.class;
  }

  @Override
  public Class<? extends Reducer<Text, Text, Text, Text>> getReducerClass()
      throws ClassNotFoundException {
    return Reducer1.class;
  }

  @Override
  public Class<? extends Reducer<Text, Text, Text, Text>> getCombinerClass()
      throws ClassNotFoundException {
    return Reducer1.class;
  }


  /**
   * Matched with endsWith on the domain, so a domain such as "example.org" passes while one under
   * a country code such as ".it" does not.
   */
  public static String[] genericPLDsArray = {".aero",".asia",".cat",".coop",".edu",".gov",".int",".jobs",
    ".mil",".mobi",".tel",".travel",".xxx",".com",".info",".net",".org",".biz",".name",".pro"};


  public static class Mapper1 extends
  Mapper<Text, Resource, Text, Text> {

    
    /**
     * Counts URLs examined by this mapper instance across all its rows; it drives the status
     * message every 1000 links and in cleanup.
     */
    int outlinkCounter =0;
    
    @Override
    protected void map(Text key, Resource value, Context context)
        throws IOException, InterruptedException {
      Collection<ResourceVersion> rowVersions = value.getRowVersions(ResourceVersion.class);

      int versionCounter =0 ;
      for(ResourceVersion version : rowVersions){
        versionCounter++;
        List<String> outlinks = version.getOutlinks();
        for(int i=0; i<outlinks.size();i++){
          // As in the other outlink jobs, only even positions are read as URLs.
          if(i%2==0){
            outlinkCounter++;
            
            String pld = getPLD(outlinks.get(i),true);
            
            // The full outlink, not its domain, is written; the domain only decides whether it is
            // kept.
            if(!pld.isEmpty()){
              context.write(new Text(outlinks.get(i)), new Text(""));
            }
            
            if(outlinkCounter%1000==0){
              context.setStatus("oulinks processed: "+outlinkCounter);
            }
          }
        }

      }

    }

    protected void cleanup(Context context) throws IOException ,InterruptedException {
      super.cleanup(context);
      context.setStatus("oulinks processed: "+outlinkCounter);
    };

  }

  public static class Reducer1 extends Reducer<Text, Text, Text, Text> {
    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      context.write(key,new Text(""));
    }
  }
  

  /**
   * Returns the domain from HostNameReverser, or the empty string when that call gives
   * "NULL-DOMAIN". With onlyGeneric the domain is returned only if it ends in a listed suffix, so
   * a domain ending ".it" gives ""; without it any domain other than the sentinel is returned.
   */
  public static String getPLD(String url, boolean onlyGeneric) {
    String domainPLDSafe = HostNameReverser.getDomainPLDSafe(url, false);
    String ret ="";
    if(!domainPLDSafe.equals("NULL-DOMAIN")){
      
      if(onlyGeneric){
        
        // The first matching suffix returns at once; if none matches, ret is still empty.
        for(int i=0; i<genericPLDsArray.length; i++){
          if(domainPLDSafe.endsWith(genericPLDsArray[i])){
            return domainPLDSafe;
          }
        }
        
      } else {
        ret = domainPLDSafe;
      }
    }
    return ret;
  }
  
  public static void main(String[] args) {
    String pld = getPLD("http://www.neco.com", true);
    pld = getPLD("http://www.neco.it", true);
    System.out.println(pld);
  }

}
