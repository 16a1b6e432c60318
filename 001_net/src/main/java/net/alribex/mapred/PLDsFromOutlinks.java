/*
 * Lists the distinct domains that getPLD derives from the outlinks of a resource table, written as
 * text output. Mapper1 takes every even-position entry of each version's outlink list, reduces it
 * to a domain with getPLD and emits that domain as a key with an empty value. Reducer1 serves as
 * both combiner and reducer and writes each key once, so duplicates collapse first within each map
 * task and then across the whole job.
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

public class PLDsFromOutlinks extends ResourceMapReduceHBaseInSpec<Text, Text, Text, Text, TextOutputFormat<Text, Text>> {

  @Override
  public String[] getRequiredColumnFamilies() {
    String fam[] = {"webgraph"};
    return fam;
  }

  @Override
  public Class<? extends Mapper<Text, Resource, Text, Text>> getMapperClass() throws ClassNotFoundException {
    return Mapper1.class;
  }

  @Override
  public Class<? extends Reducer<Text, Text, Text, Text>> getReducerClass() throws ClassNotFoundException {
    return Reducer1.class;
  }

  @Override
  public Class<? extends Reducer<Text, Text, Text, Text>> getCombinerClass() throws ClassNotFoundException {
    return Reducer1.class;
  }

  /**
   * The shared empty value for every emitted pair; only the keys carry information.
   */
  public static Text NULL_TEXT = new Text("");

  public static class Mapper1 extends Mapper<Text, Resource, Text, Text> {

    int outlinkCounter = 0;

    @Override
    protected void map(Text key, Resource value, Context context) throws IOException, InterruptedException {
      Collection<ResourceVersion> rowVersions = value.getRowVersions(ResourceVersion.class);
      int versionCounter = 0;
      // One Text object is refilled for each emitted domain instead of being allocated per
      // outlink.
      Text PLD = new Text();
      for (ResourceVersion version : rowVersions) {
        versionCounter++;
        List<String> outlinks = version.getOutlinks();
        for (int i = 0; i < outlinks.size(); i++) {
          // even positions hold the outlink URLs
          if (i % 2 == 0) {
            outlinkCounter++;

            // onlyGeneric is false here, so every domain HostNameReverser resolves is kept, not
            // just the listed suffixes; an empty result stands for NULL-DOMAIN and is not emitted.
            String pld = getPLD(outlinks.get(i), false);

            if (!pld.isEmpty()) {
              PLD.set(pld);
              context.write(PLD, NULL_TEXT);
            }
            if (outlinkCounter % 1000 == 0) {
              context.setStatus("oulinks processed: " + outlinkCounter);
            }
          }

        }
      }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
      super.cleanup(context);
      context.setStatus("oulinks processed: " + outlinkCounter);
    }

  }

  public static class Reducer1 extends Reducer<Text, Text, Text, Text> {

    /**
     * Ignores the values; because its output types match its input types, it also works as the
     * combiner.
     */
    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
      context.write(key, NULL_TEXT);
    }

  }

  /**
   * Suffixes that getPLD accepts when onlyGeneric is true; they are matched with endsWith, so
   * ".com" matches any domain that ends in it.
   */
  public static String[] genericPLDsArray = {".aero", ".asia", ".cat", ".coop", ".edu", ".gov", ".int", ".jobs", ".mil", ".mobi", ".tel", ".travel", ".xxx", ".com", ".info", ".net", ".org", ".biz", ".name", ".pro"};

  /**
   * Returns "" when HostNameReverser reports NULL-DOMAIN, or when onlyGeneric is set and no entry
   * of genericPLDsArray ends the domain; otherwise returns the domain itself.
   */
  public static String getPLD(String url, boolean onlyGeneric) {
    String domainPLDSafe = HostNameReverser.getDomainPLDSafe(url, false);
    String ret = "";
    if (!domainPLDSafe.equals("NULL-DOMAIN")) {
      if (onlyGeneric) {
        for (int i = 0; i < genericPLDsArray.length; i++) {
          if (domainPLDSafe.endsWith(genericPLDsArray[i])) {
            return domainPLDSafe;
          }
        }
      } else {
        ret = domainPLDSafe;
      }
    }
    return ret;
  }

  /**
   * Prints the result for a .it host with onlyGeneric set; the result of the first call is
   * discarded.
   */
  public static void main(String args[]) {
    getPLD("http://www.neco.com", true);
    String pld = getPLD("http://www.neco.it", true);
    System.out.println(pld);
  }
}
