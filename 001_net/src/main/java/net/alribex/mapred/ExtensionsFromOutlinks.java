/*
 * Scans the webgraph family of every row, takes the outlinks of each version and emits those whose
 * URL ends in one of the listed document extensions. The reducer, also used as combiner, writes
 * each distinct URL once with an empty value. Mapper1 builds its extension set from
 * genericExtensionsArray once in a static block, uses getExtension to cut the suffix from each
 * link, and reports progress through the task status. main prints getExtension for a few sample
 * URLs.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * Reads the outlinks of all the pages and keeps the ones whose extension is in a list of
 * accepted document extensions (.doc, .xls etc.), ignoring the ones that reference a .html
 * or similar pages.
 * 
 * Output:
 *   one distinct url per line
 */
public class ExtensionsFromOutlinks 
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
   * Entries include the leading dot because getExtension returns the suffix starting at the last
   * dot; lookup is exact and case-sensitive, so ".DOC" is not accepted. Repeated entries collapse
   * in the set.
   */
  public static String[] genericExtensionsArray = {".xls",".xlm",".xla",".xlc",".xlt",".xlw",
    ".ppt",".pps",".pot",
    ".doc",".dot",
    ".odc",".otc",".odf",".otf",".odg",".otg",".odi",".oti",".odp",".otp",".ods",".ots",".odt",".otm",".ott",".oth",
    ".docm",".docx",".docm",".dotm",".dotx",".ppsm",".ppsx",".pptm",".pptx",".xlsb",".xlsm",".xlsx",
    ".xps",
    };
  
  public static class Mapper1 extends
  Mapper<Text, Resource, Text, Text> {

    /**
     * Both counters live in the mapper instance and accumulate across all rows handled by one
     * task.
     */
    int outlinkCounter =0;
    int acceptedCounter =0;
    
    private static final HashSet<String> acceptedExtensions = new HashSet<String>();
    
    static {
      for(String extension : genericExtensionsArray){
        acceptedExtensions.add(extension);
      }
    }

    
    protected void setup(Context context) throws IOException ,InterruptedException {
      super.setup(context);
      
    };

    /**
     * Lets only the first accepted URL of each mapper instance be printed to standard output, as a
     * sample in the task log.
     */
    boolean first = true;
    
    @Override
    protected void map(Text key, Resource value, Context context)
        throws IOException, InterruptedException {
      Collection<ResourceVersion> rowVersions = value.getRowVersions(ResourceVersion.class);

      int versionCounter =0 ;
      for(ResourceVersion version : rowVersions){
        versionCounter++;
        List<String> outlinks = version.getOutlinks();
        for(int i=0; i<outlinks.size();i++){
          // Only even positions of the outlinks list are read as URLs; odd entries are skipped, so
          // a list of size 6 yields positions 0, 2 and 4.
          if(i%2==0){
            outlinkCounter++;
            String url = outlinks.get(i);

            String extension = getExtension(url);

            if(acceptedExtensions.contains(extension)){
              
              if(first) {
                System.out.println(url);
                first = false;
              }
              
              context.write(new Text(url), new Text(""));
              acceptedCounter++;
            } 
            
            // A status update every 1000 examined URLs keeps the task reporting progress without a
            // call per link.
            if(outlinkCounter%1000==0){
              context.setStatus("oulinks processed: "+outlinkCounter+"::"+acceptedCounter);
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

  /**
   * Keys arrive grouped, so writing the key once with an empty value drops duplicates whether the
   * values came from mappers or from the combiner.
   */
  public static class Reducer1 extends Reducer<Text, Text, Text, Text> {
    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      context.write(key,new Text(""));
    }
  }

  
  /**
   * Returns everything from the last dot onward, or the empty string if there is none.
   * "a/report.doc" gives ".doc", while the second sample URL in main gives ".doc&tipo=10" and is
   * not accepted; the first gives the text after the dot in the host, path included.
   */
  public static String getExtension(String url) {
    int idx = url.lastIndexOf('.');
    if(idx !=-1){
      return url.substring(idx);
    }
    return "";
  }

  public static void main(String[] args) {
    System.out.println(getExtension("http://wiki.example/display/project/Specification+of+the+crawl+scope"));
    System.out.println(getExtension("http://www.rveneto.bandi.it/download.aspx?f=esiti%255C2010506_114817_171318.doc&tipo=10"));
    System.out.println(getExtension("http://www.rveneto.bandi.it/download.aspx?f=esiti%255C2010506_114817_171318.doc"));
  }

}
