/*
 * Writes the URL of each row whose host name equals one of a fixed list of host names, one per
 * line. The scan reads a single version of one meta column, so the mapper works from the row's
 * latest version and takes its key as the URL. isInterestingDomain compares the host from
 * HostNameReverser against the list, and Reducer1 writes each distinct URL once with an empty
 * value.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.net.MalformedURLException;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.HostNameReverser;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class FilteredUrlsByPLDFromCollection 
extends ResourceMapReduceHBaseInSpec<Text, Text, Text,Text, TextOutputFormat<Text,Text>> {

  @Override
  public String[] getRequiredColumnFamilies() {
    return new String[]{};
  }

  @Override
  public Scan getScanObject() {
    Scan scan = new Scan();

    scan.setCaching(200);
    // Only the newest version is needed because the mapper uses just the key of the latest
    // version.
    scan.setMaxVersions(1);

    // The mapper reads no cell value; it takes the URL from the key of the latest version.
    scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("statusCode"));

    return scan;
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


  private static final String[] INTERESTING_DOMAINS = new String[]{
    "finance.yahoo.com",
    "jobs.guardian.co.uk",
    "www.businessweek.com",
    "www.forexblog.org",
    "forexblog.org",
    "www.fxcomparison.com",
    "fxcomparison.com",
    "www.public-finance.com",
    "public-finance.com",
    "economictimes.indiatimes.com",
    "forexnewsnow.com",
    "gcn.com",
    "instaforex.com",
    "www.thesun.co.uk",
    "www.tierracapital.com"
  };
  
  public static class Mapper1 extends
  Mapper<Text, Resource, Text, Text> {

    @Override
    protected void map(Text key, Resource value, Context context)
        throws IOException, InterruptedException {

      ResourceVersion rowVersion = value.getLatestRowVersion(ResourceVersion.class);
      // The key is trimmed only when written, so the domain is extracted from the untrimmed value.
      String url = rowVersion.getKey();
      String domain = HostNameReverser.getDomainName(url, false, false);
      
      if(isInterestingDomain(domain)){
        context.write(new Text(url.trim()), new Text(""));
      }
      
    }

    protected void cleanup(Context context) throws IOException ,InterruptedException {
      super.cleanup(context);
    };

  }

  public static class Reducer1 extends Reducer<Text, Text, Text, Text> {
    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      context.write(key,new Text(""));
    }
  }

  private static boolean isInterestingDomain(String domain) {
    if(domain==null || domain.isEmpty()){
      return false;
    }
    for(int i=0; i<INTERESTING_DOMAINS.length;i++){
      if(INTERESTING_DOMAINS[i].equalsIgnoreCase(domain)){
        return true;
      }
    }
    return false;
  }

  public static void main(String[] args) throws MalformedURLException {
    String url ="http://www.businessweek.com/lifestyle/social-media";
    String domain = HostNameReverser.getDomainName(url, false, false);
    System.out.println(isInterestingDomain(domain));
  }
}
