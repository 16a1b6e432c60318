/*
 * Counts HBase rows by detected mime type, keeping only rows whose status code passes
 * Resource.isQualifyingStatusCode. The mapper turns each Result into a Resource, reads its latest
 * version, and emits the lowercased mime with the value 1. The reducer counts those 1s for each
 * mime. Only the "meta" family is requested.
 */
package mapred;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.mapred.HBaseMapReduceGeneric;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class MimeDistribution extends HBaseMapReduceGeneric<Text, LongWritable, Text, LongWritable, TextOutputFormat<Text, LongWritable>> {

  @Override
  public String[] getRequiredColumnFamilies() {
    String[] list = { "meta" };
    return list;
  }

  @Override
  public Class<? extends Mapper<ImmutableBytesWritable, Result, Text, LongWritable>> getMapperClass() throws ClassNotFoundException {
    return ImrMapper.class;
  }

  @Override
  public Class<? extends Reducer<Text, LongWritable, Text, LongWritable>> getReducerClass() throws ClassNotFoundException {
    return ImrReducer.class;
  }

  @Override
  public Scan getScanObject() {
    Scan scan = super.getScanObject();
    // Fetches 250 rows per round trip to the server, which cuts round trips on a full-table scan.
    scan.setCaching(250);
    return scan;
  }

  public static class ImrMapper extends TableMapper<Text, LongWritable> {

    private int numRecords = 0;
    private final LongWritable ONE = new LongWritable(1);

    public void setup(Context context) {
    }

    @Override
    public void map(ImmutableBytesWritable key, Result values, Context context) throws IOException, InterruptedException {

      // The counter goes up before the try block, so rows that fail to parse are still counted in
      // the progress status and in the cleanup total.
      numRecords++;

      try {

        Resource myresource = new Resource(values);

        ResourceVersion resVersion = myresource.getLatestRowVersion(ResourceVersion.class);

        // Lowercasing merges case variants, so "Text/HTML" and "text/html" count as the same key.
        Text mimeValue = new Text(resVersion.getDetectedMime().toLowerCase());
        if (Resource.isQualifyingStatusCode(resVersion.getStatusCode())) {
          context.write(mimeValue, ONE);
        }

      } catch (Exception ex) {
      }

      // Updates the task status once every 1000 records, such as at 1000 and 2000, instead of on
      // every row.
      if (numRecords % 1000 == 0) {
        context.setStatus("mapper processed " + numRecords);
      }

    }

    public void cleanup(Context context) throws IOException, InterruptedException {
      System.out.println("Nb of records processed by the map task: " + numRecords);

    }
  }

  public static class ImrReducer extends Reducer<Text, LongWritable, Text, LongWritable> {

    @Override
    public void reduce(Text key, Iterable<LongWritable> values, Context context) throws IOException, InterruptedException {
      long sum = 0;

      for (LongWritable x : values) {
        // Adds 1 per value rather than the value itself. This gives the same total because the
        // mapper only ever emits 1.
        sum += 1;
      }

      System.out.println("Reducer output: " + key + "= " + sum);
      context.write(key, new LongWritable(sum));
    }
  }

}
