/*
 * Builds the dedup table, where each row key is the MD5 digest of a stored content and each column
 * points at a resource row whose version has that content. IMRMapper hashes every version and
 * emits a Put keyed by the digest. PutSortReducer and HFileOutputFormat write HFiles to
 * bulk_load_hfiles, which main then bulk-loads into the existing dedup table. main uses fixed
 * cluster settings and a fixed input table.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.mapreduce.PutSortReducer;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class PopulateDedupTable extends ResourceMapReduceHBaseInSpec<ImmutableBytesWritable, Put, ImmutableBytesWritable, KeyValue, HFileOutputFormat> {

  /**
   * The family that receives one column for each resource row key that points at the same content.
   */
  public final static byte[] POINTERS_CF = Bytes.toBytes("pointers");
  public final static byte[] CONTENT_CF = Bytes.toBytes("content");

  public final static String DEDUP_TABLE = "dedup";

  @Override
  public String[] getRequiredColumnFamilies() {
    // Only the content and meta families are requested from the input table.
    String ret[] = {"content", "meta"};
    return ret;
  }

  @Override
  public Class<? extends Mapper<Text, Resource, ImmutableBytesWritable, Put>> getMapperClass() throws ClassNotFoundException {
    return IMRMapper.class;
  }

  /**
   * Emits one Put per version; resources with byte-identical contents get the same 16-byte digest
   * as the key, so their pointers land in one row. Qualifier and value are both the resource row
   * key, and the cell timestamp is the version's, so a later version of the same resource writes
   * the same column with another timestamp.
   */
  public static class IMRMapper extends ImrResourceMapperGeneric<ImmutableBytesWritable, Put> {

    protected void map(Text key, Resource value, Context context) throws IOException, InterruptedException {
      String rowKey = value.getKey();
      for (ResourceVersion rv : value.getRowVersions(ResourceVersion.class)) {
        // The hash is taken over the bytes that getContent returns for the argument 10 * 1024 *
        // 1024 = 10485760.
        byte[] content = rv.getContent(10 * 1024 * 1024);
        byte[] digest = DigestUtils.md5(content);
        Put put = new Put(digest);
        put.add(POINTERS_CF, rowKey.getBytes(), rv.getVersion().getTimestamp(), rowKey.getBytes());
        context.write(new ImmutableBytesWritable(digest), put);
      }
    }
  }

  @Override
  public Class<? extends Reducer<ImmutableBytesWritable, Put, ImmutableBytesWritable, KeyValue>> getReducerClass() throws ClassNotFoundException {
    return PutSortReducer.class;
  }

  public static void main(String[] args) throws IOException, InterruptedException, ClassNotFoundException, Exception {

    PopulateDedupTable spec = new PopulateDedupTable();
    Configuration conf = new Configuration();
    conf.set("hbase.master", "hbase-master.example");
    conf.set("hbase.zookeeper.quorum", "hbase-master.example");
    conf.set("hbase.zookeeper.property.clientPort", "2181");
    String tableName = "arc_contents_sample";

    ResourceColl inputColl = new ResourceColl(conf);
    inputColl.useTable(tableName);

    // open the output table
    HTable dedup = new HTable(conf, PopulateDedupTable.DEDUP_TABLE);

    // The job name is the class's toString, namely "class net.alribex.mapred.PopulateDedupTable".
    Job job = inputColl.createJob(spec, spec.getClass().toString());
    // configureIncrementalLoad reads the dedup table's region boundaries so that each reducer
    // writes HFiles for one region, which means the table has to exist already.
    HFileOutputFormat.configureIncrementalLoad(job, dedup);

    // 4 * 1024^3 = 4294967296 bytes; the long casts keep the product from overflowing int to 0.
    long maxFileSize = (long) 4 * (long) 1024 * (long) 1024 * (long) 1024;
    job.getConfiguration().setLong("hbase.hregion.max.filesize", maxFileSize);

    // setSortComparatorClass (ImmutableBytesWritable class)
    job.setSortComparatorClass(ImmutableBytesWritable.Comparator.class);

    // A relative path, so it resolves against the user's working directory on the default file
    // system.
    String outputDir = "bulk_load_hfiles";
    FileOutputFormat.setOutputPath(job, new Path(outputDir));
    // The bulk load runs only after a successful job; a failed load is logged at SEVERE and not
    // rethrown, and the HFile directory is left in place.
    if (job.waitForCompletion(true)) {
      LoadIncrementalHFiles l = new LoadIncrementalHFiles(conf);
      try {
        l.doBulkLoad(new Path(outputDir), dedup);

      } catch (TableNotFoundException ex) {
        Logger.getLogger(PopulateDedupTable.class.getName()).log(Level.SEVERE, null, ex);
      } catch (IOException ex) {
        Logger.getLogger(PopulateDedupTable.class.getName()).log(Level.SEVERE, null, ex);
      }

    }
  }

}
