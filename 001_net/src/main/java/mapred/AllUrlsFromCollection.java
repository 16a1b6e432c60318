/*
 * Runs a Hadoop job that lists the row keys of one HBase table, chosen with -t, as text files
 * under the -o directory. main parses the options, builds the job through ResourceColl with this
 * object as the spec and a FirstKeyOnlyFilter, and runs a single reduce task. MyMapper emits each
 * row key with an empty Text value, and the identity Reducer writes those pairs out unchanged.
 * getScanObject and setupScanner describe narrower scans: the first over meta:url and
 * meta:statusCode, the second over the families added through addFamily.
 */
package mapred;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.mapred.ImrMapperGeneric;
import net.alribex.mapred.ResourceMapReduceHBaseInSpec;
import net.alribex.mapred.reader.ResourceTableInputFormat;
import net.alribex.views.filters.FilterFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * The mapreduce job that extracts the URLs from an HBase collection.
 *
 */
public class AllUrlsFromCollection extends ResourceMapReduceHBaseInSpec<Text, Text, Text, Text, TextOutputFormat<Text, Text>> {

  /**
   * Set by processInput from -o and passed to FileOutputFormat in main.
   */
  private String outputDir;
  /**
   * Filled by addFamily and read by setupScanner, so families must be added before setupScanner
   * runs.
   */
  List<String> families = new ArrayList<String>();
  private String tableName;

  public static class MyMapper extends ImrMapperGeneric<Text, Resource, Text, Text> {

    /**
     * Counts rows for this mapper instance only, so each map task reports its own total.
     */
    long numRows = 0;

    @Override
    protected void map(Text key, Resource value, Mapper.Context context) throws IOException, InterruptedException {

      ResourceVersion resVersion = value.getLatestRowVersion(ResourceVersion.class);
      numRows++;

      // Only the row key matters here, so the value is an empty Text.
      context.write(key, new Text());

      context.setStatus("rows processed: " + numRows);
    }
  }

  /**
   * return the column families that are required by this mapred job
   */
  @Override
  public String[] getRequiredColumnFamilies() {
    String[] list = { "meta" };
    if (!families.isEmpty()) {
    }
    return list;
  }

  /**
   * return the mapper class that must be used by this mapred job.
   */
  @Override
  public Class<? extends Mapper<Text, Resource, Text, Text>> getMapperClass() throws ClassNotFoundException {
    return MyMapper.class;
  }

  /**
   * Get the reducer class to be used.
   */
  @Override
  public Class getReducerClass() throws ClassNotFoundException {
    return Reducer.class;
  }

  /**
   * Allow to restrict the row scan and get only the required columns.
   */
  public void setupScanner(Job job) throws IOException {
    Scan scan = new Scan();
    // With no families added the Scan keeps its default and covers every family.
    for (String family : families) {
      scan.addFamily(Bytes.toBytes(family));
    }
    // FirstKeyOnlyFilter returns just the first cell of each row, which is enough to get the row
    // key without reading the other columns.
    Filter f = new FirstKeyOnlyFilter();
    scan.setFilter(f);
    // Stores the serialized scan under the configuration key "hbase.mapreduce.scan".
    job.getConfiguration().set("hbase.mapreduce.scan", ResourceTableInputFormat.convertScanToString(scan));
  }

  @Override
  public Scan getScanObject() {
    Scan scan = new Scan();
    for (String family : families) {
    }
    scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("url"));
    scan.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("statusCode"));

    // MUST_PASS_ALL keeps a row only if both the status-code filter and the url filter accept it.
    FilterList fl = new FilterList(FilterList.Operator.MUST_PASS_ALL);
    // The pattern matches status values that start with 2, such as "200" or "204".
    fl.addFilter(FilterFactory.buildRegexFilter("meta", "statusCode", "^2[0-9]*"));

    byte[] familyB = Bytes.toBytes("meta");
    byte[] qualifierB = Bytes.toBytes("url");
    SingleColumnValueFilter scvf = new SingleColumnValueFilter(familyB, qualifierB, CompareFilter.CompareOp.NOT_EQUAL, Bytes.toBytes(""));
    fl.addFilter(scvf);

    scan.setFilter(fl);
    // Turning off block caching stops a one-pass scan from filling the region servers' block
    // cache.
    scan.setCacheBlocks(false);
    // A caching value of 1 fetches one row per round trip to the server.
    scan.setCaching(1);
    return scan;
  }

  public void addFamily(String family) {
    families.add(family);
  }

  void processInput(String[] args) throws Exception {
    Options options = new Options();
    options.addOption("o", true, "output directory");
    options.addOption("t", true, "table name");
    CommandLineParser parser = new PosixParser();
    CommandLine cmd = parser.parse(options, args);

    // If either -t or -o is missing, the program prints the defined options and exits with status
    // 1 before any job is built.
    if (cmd.hasOption("help") || !cmd.hasOption("t") || !cmd.hasOption("o")) {
      System.out.println(options.getOptions().toString());
      System.exit(1);
    }

    this.outputDir = cmd.getOptionValue("o");
    if (cmd.hasOption("t")) {
      this.tableName = cmd.getOptionValue("t");
    }
  }

  public String getOutputDir() {
    return this.outputDir;
  }

  public String getTableName() {
    return this.tableName;
  }

  /**
   * A row filter that filters out all rows that are not of
   * type application/rss+xml|atom.
   */
  public Filter RSSFilter() {
    System.out.println("Setting up the RSS filter.");
    // MUST_PASS_ONE accepts a row when any single mime filter matches meta:detectedMime.
    FilterList ret = new FilterList(FilterList.Operator.MUST_PASS_ONE);
    Set<String> allowedMimes = new HashSet<String>();
    allowedMimes.add("application/atom+xml");
    allowedMimes.add("application/rss+xml");
    for (String mime : allowedMimes) {
      Filter f1 = new SingleColumnValueFilter(Bytes.toBytes("meta"), Bytes.toBytes("detectedMime"), CompareFilter.CompareOp.EQUAL, Bytes.toBytes(mime));
      // Each mime type is matched in all lowercase and in all uppercase. For example
      // "application/rss+xml" and "APPLICATION/RSS+XML" both match, but mixed case such as
      // "Application/RSS+XML" does not.
      Filter f2 = new SingleColumnValueFilter(Bytes.toBytes("meta"), Bytes.toBytes("detectedMime"), CompareFilter.CompareOp.EQUAL, Bytes.toBytes(mime.toUpperCase()));
      ret.addFilter(f1);
      ret.addFilter(f2);
    }
    return ret;
  }

  public Filter getFilter() {
    return new FirstKeyOnlyFilter();
  }

  public static void main(String[] args) throws IOException, ClassNotFoundException, InterruptedException, InstantiationException, IllegalAccessException, Exception {
    AllUrlsFromCollection allUrlsFromCollection = new AllUrlsFromCollection();
    allUrlsFromCollection.processInput(args);

    Configuration config = HBaseConfiguration.create();
    ResourceColl coll = new ResourceColl(config);
    coll.useTable(allUrlsFromCollection.getTableName());
    Job job = coll.createJob(allUrlsFromCollection, "allUrls_" + allUrlsFromCollection.getTableName(), allUrlsFromCollection.getFilter());
    // With one reducer, every key goes to a single output file, sorted by key.
    job.setNumReduceTasks(1);

    FileOutputFormat.setOutputPath(job, new Path(allUrlsFromCollection.getOutputDir()));

    // Passing true prints job progress to the console while this call blocks until the job
    // finishes.
    job.waitForCompletion(true);
  }
}
