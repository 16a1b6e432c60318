/*
 * Exports chosen versions of URLs stored in an HBase table into an archive file written by
 * ArcWriter. getURLs reads a list of timestamp and URL pairs, and dumpURLs walks it in batches of
 * parallelism entries. For each batch, fetchMeta issues one multi-get for the metadata columns at
 * the requested timestamps, fetchContent issues a second multi-get for the content of resources
 * kept in HBase, and each loaded resource's latest version is then written. processInput must run
 * first to fill the static settings, and the writer is initialised before dumping and closed
 * afterwards.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.io.ArcWriter;
import net.alribex.io.ArchiveWriter;
import net.alribex.utils.HostNameReverser;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class ArchiveExport {

  private static final Log LOG = LogFactory.getLog(ArchiveExport.class);

  private static String tableName;
  private static String urlFileName;
  private static String outputFileName;
  /**
   * Number of URLs fetched per batch, and so per HBase multi-get; it defaults to 1 when -req is
   * absent.
   */
  private static int parallelism;

  public static void main(String[] args) throws Exception {
    processInput(args);
    Configuration hConf = HBaseConfiguration.create();
    HBaseAdmin hAdmin = new HBaseAdmin(hConf);
    // The table must already exist; otherwise the tool stops with status 1 before the writer is
    // initialised.
    if (!hAdmin.tableExists(tableName)) {
      System.out.println("Table " + tableName + "  does not exist");
      System.exit(1);
    }

    ResourceColl coll = new ResourceColl(hConf);
    coll.useTable(tableName);

    ArchiveWriter writer = new ArcWriter();
    writer.init(outputFileName);
    dumpURLs(writer, coll);
    writer.close();
  }

  private static void dumpURLs(ArchiveWriter writer, ResourceColl collection)
  throws Exception
  {
    ExportUrl[] urls = getURLs(urlFileName);
    // Batches cover the list in order, with the last one holding the remainder: 10 URLs with
    // parallelism 4 give batches of 4, 4 and 2 starting at 0, 4 and 8.
    for (int i = 0; i < urls.length; i+=parallelism) {
      int batchSize = 0;
      if (urls.length - i >= parallelism) {
        batchSize = parallelism;
      } else {
        batchSize = urls.length - i;
      }
      LOG.info("Fetching urls: " + i + "-" + (i + batchSize));
      ExportUrl[] fetchUrls = new ExportUrl[batchSize];
      System.arraycopy(urls, i, fetchUrls, 0, batchSize);
      
      long start = System.nanoTime();
      // resources is index-aligned with fetchUrls, which lets each null slot be reported with its
      // URL.
      Resource[] resources = fetchMeta(fetchUrls, collection);
      for (int j = 0; j < resources.length; j++) {
        if (resources[j] == null) {
          LOG.warn("Could not load url " + fetchUrls[j].url);
        }
      }
      long end = System.nanoTime();
      // Elapsed nanoseconds are truncated to whole milliseconds before the cast and then divided
      // by the batch size: 7,500,000 ns over a batch of 4 logs 7 / 4 = 1.75.
      LOG.info("Meta fetch time (per resource): " 
          + (double)((end - start)/1000000) / batchSize);

      start = System.nanoTime();
      fetchContent(resources, collection);
      end = System.nanoTime();
      LOG.info("Content fetch time (per resource): " 
          + (double)((end - start)/1000000) / batchSize);

      start = System.nanoTime();
      // Resources whose metadata was not found stay null and are skipped; the others are written
      // with whatever content fetchContent set.
      for (int j = 0; j < resources.length; j++) {
        if (resources[j] != null) {
          writer.writeResource((ResourceVersion) 
              resources[j].getLatestRowVersion(ResourceVersion.class));
        }
      }
      end = System.nanoTime();
      LOG.info("Write time (per resource): " 
          + (double)((end - start)/1000000) / batchSize);
    }
  }

  /**
   * Returns one slot per requested URL, null where the row has no matching cells at the requested
   * timestamp.
   */
  private static Resource[] fetchMeta(
      ExportUrl[] fetchUrls, ResourceColl collection) throws Exception 
  {
    HTable table = collection.getTable();
    if (table == null) {
      throw new IOException("Cannot execute query: no table set");
    }
    ArrayList<Get> queries = new ArrayList<Get>();

    for (ExportUrl exportUrl : fetchUrls) {
      String url = exportUrl.url;
      try {
        // Row keys hold URLs in host-reversed form; a URL the reverser cannot parse is looked up
        // unchanged.
        url = HostNameReverser.reverse(url);
      } catch (MalformedURLException ex) {
        LOG.warn("Malformed URL: " + url + " will try unreversed");
      }
      Get query = new Get(Bytes.toBytes(url));
      // Only the four metadata columns of a single version are requested, and setTimeStamp limits
      // the get to cells written exactly at the listed timestamp.
      query.setMaxVersions(1);
      query.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("header"));
      query.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("httpHeader"));
      query.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("contentPath"));
      query.addColumn(Bytes.toBytes("meta"), Bytes.toBytes("resourcePointer"));
      query.setTimeStamp(exportUrl.timestamp);
      queries.add(query);
    }
    // The multi-get returns results in query order, so results[i] belongs to fetchUrls[i].
    Result[] results = table.get(queries);
    Resource[] resources = new Resource[fetchUrls.length];
    for (int i = 0; i < resources.length; i++) {
      if (!results[i].isEmpty()) {
        resources[i] = collection.createRow();
        resources[i].wrapResult(results[i]);
      }
    }
    return resources;
  }
  
  /**
   * Loads stored content into the latest version of each non-null resource whose content is kept
   * in HBase; other resources are left untouched.
   */
  private static void fetchContent(Resource[] resources, ResourceColl collection)
  throws Exception
  {
    HTable table = collection.getTable();
    if (table == null) {
      throw new IOException("Cannot execute query: no table set");
    }
    ArrayList<Get> queries = new ArrayList<Get>();

    Map<Integer, Resource> resultMap = new HashMap<Integer, Resource>();
    int queryNumber = 0;

    for (int i = 0; i < resources.length; i++) {
      if (resources[i] != null
          && ((ResourceVersion) resources[i]
             .getLatestRowVersion(ResourceVersion.class)).isContentInHBase()) {
        // resultMap ties each query's position in the batch to its resource, because skipped
        // resources make query positions differ from array positions.
        resultMap.put(queryNumber, resources[i]);
        ResourceVersion version = (ResourceVersion) resources[i]
          .getLatestRowVersion(ResourceVersion.class);
        Get query = new Get(resources[i].getKeyRaw());

        if (!version.isContentDeduplicated()) {
          query.setTimeStamp(version.getVersion().getTimestamp());
        } else {
          // deduplicated content is read at the timestamp its pointer refers to
          LOG.debug("Fetching " + version.getContentPointer()
              + " for " + version.getVersion().getTimestamp());
          query.setTimeStamp(version.getContentPointer());
        }
        query.addColumn(Bytes.toBytes("content"), Bytes.toBytes("content"));
        queries.add(query);
        queryNumber ++;
      }
    }

    Result[] results = table.get(queries);
    for (int i = 0; i < results.length; i++) {
      // Any missing content aborts the whole export with an unchecked exception.
      if (results[i].isEmpty()) {
        throw new RuntimeException("Could not retrieve content");
      }
      // Result can now only have one column
      KeyValue content = results[i].getColumnLatest(Bytes.toBytes("content"),
          Bytes.toBytes("content"));
      resultMap.get(i).getLatestRowVersion(ResourceVersion.class)
        .setContent(content.getValue());
    }
  }

  /**
   * Each non-blank line must be a timestamp, a tab and a URL, so a line made of 42, a tab and a
   * URL yields timestamp 42. A non-numeric timestamp throws NumberFormatException, a line without
   * a tab throws ArrayIndexOutOfBoundsException, and fields after a second tab are ignored.
   */
  private static ExportUrl[] getURLs(String fileName) throws IOException {
    ArrayList<ExportUrl> urls = new ArrayList<ExportUrl>();
    FileInputStream fstream = new FileInputStream(fileName);
    DataInputStream in = new DataInputStream(fstream);
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    String line;
    while ((line = br.readLine()) != null) {
      if (!line.trim().isEmpty()) {
        ExportUrl url = new ExportUrl();
        url.timestamp = Long.parseLong(line.split("\t")[0]);
        url.url = line.split("\t")[1];
        urls.add(url);
      }
    }
    in.close();
    return urls.toArray(new ExportUrl[0]);
  }
  /**
   * GnuParser takes the long names as -table, -urlFile, -output and -req. The first three are
   * required; -help or a missing one prints the usage and exits with 1, and a non-numeric -req
   * value throws NumberFormatException.
   */
  static void processInput(String args[]) throws Exception {

    OptionBuilder.withArgName("table name");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Name of the HBase table");
    Option table = OptionBuilder.create("table");

    OptionBuilder.withArgName("URL List file");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("List of URLs that should be dumped");
    Option urlFile = OptionBuilder.create("urlFile");

    OptionBuilder.withArgName("Output file");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Name of the file to which the content "
        +"should be dumped");
    Option outputFile = OptionBuilder.create("output");

    OptionBuilder.withArgName("Parallel requests");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Number of parallel requests to the DB");
    Option requests = OptionBuilder.create("req");

    Option help = new Option("help", "print this message");

    Options options = new Options();
    options.addOption(table);
    options.addOption(urlFile);
    options.addOption(outputFile);
    options.addOption(requests);
    options.addOption(help);

    CommandLineParser parser = new GnuParser();
    CommandLine cmd = parser.parse(options, args);
    if (cmd.hasOption("help") || !cmd.hasOption(table.getOpt()) ||
        !cmd.hasOption(outputFile.getOpt()) ||
        !cmd.hasOption(urlFile.getOpt())) {
          HelpFormatter formatter = new HelpFormatter();
          formatter.printHelp("ArchiveExport", options);
          System.exit(1);
        }
    tableName = cmd.getOptionValue(table.getOpt());
    outputFileName = cmd.getOptionValue(outputFile.getOpt());
    urlFileName = cmd.getOptionValue(urlFile.getOpt());
    if (cmd.hasOption(requests.getOpt())) {
      parallelism = Integer.parseInt(cmd.getOptionValue(requests.getOpt()));
    } else {
      parallelism = 1;
    }
    System.out.println("Using parallelism " + parallelism);
  }

  /**
   * One line of the URL list: the version timestamp to fetch and the URL as written in the file.
   */
  private static class ExportUrl {
    long timestamp;
    String url;
  }

}
