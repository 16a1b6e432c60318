package net.alribex.mapred.views;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.NavigableSet;

import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;
import net.alribex.hbase.RowSchema;
import net.alribex.mapred.IMPutSortReducer;
import net.alribex.mapred.IMWrappedPut;
import net.alribex.mapred.ResourceMapReduceHBaseInSpec;
import net.alribex.mapred.reader.ResourceTableInputFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;

/**
 * HBase MapReduce job running extraction views over the rows of a resource table: the scan
 * reads the rows that pass the views' filter, each row goes through the views (see
 * {@link ViewsMapper}), and the columns the views wrote are emitted as Puts, sorted into
 * KeyValues for {@link HFileOutputFormat} and bulk loaded into the same table afterwards.
 * <p>
 * With a random access file, only the rows whose URLs the file lists (one a line) are read,
 * each with a Get; the caller adds the file as the job's input path.
 */
public class PostprocessingViewComputation
  extends ResourceMapReduceHBaseInSpec<ImmutableBytesWritable, IMWrappedPut, ImmutableBytesWritable, KeyValue, HFileOutputFormat> {

  private static final Log LOG = LogFactory.getLog(PostprocessingViewComputation.class);

  private RowSchema addOnSchema;
  private FilterList filter;
  private String randomAccessFileName;

  @Override
  public String[] getRequiredColumnFamilies() {
    return new String[]{};
  }

  @Override
  public Class<? extends Mapper<Text, Resource, ImmutableBytesWritable, IMWrappedPut>> getMapperClass()
    throws ClassNotFoundException {
    return PostprocessingMapper.class;
  }

  @Override
  public Class<? extends Reducer<ImmutableBytesWritable, IMWrappedPut, ImmutableBytesWritable, KeyValue>> getReducerClass()
    throws ClassNotFoundException {
    return IMPutSortReducer.class;
  }

  /**
   * Adds columns (the views' input fields) that the rows are read with.
   */
  public void addAddonSchema(RowSchema schema) {
    if (addOnSchema == null) {
      addOnSchema = new RowSchema();
    }
    addOnSchema.addToSchema(schema);
  }

  /**
   * The added schemas, or null if none was added.
   */
  @Override
  public RowSchema getAddOnSchema() {
    return addOnSchema;
  }

  /**
   * A copy of the added schemas: the columns the scan is restricted to.
   */
  @Override
  public RowSchema getScanInputSchema() {
    RowSchema schema = super.getScanInputSchema();
    if (addOnSchema != null) {
      schema.addToSchema(addOnSchema);
    }
    return schema;
  }

  /**
   * Only rows passing this filter (usually the views' filters OR-ed) are read.
   */
  public void setFilter(FilterList filter) {
    this.filter = filter;
  }

  public void setRandomAccessFileName(String randomAccessFileName) {
    this.randomAccessFileName = randomAccessFileName;
  }

  @Override
  public Scan getScanObject() {
    Scan scan = super.getScanObject();
    if (filter != null) {
      scan.setFilter(filter);
    }
    return scan;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public Class<ResourceTableInputFormat> getInputFormatClass() throws ClassNotFoundException {
    if (randomAccessFileName != null && !randomAccessFileName.isEmpty()) {
      return (Class) RandomAccessInputFormat.class;
    }
    return super.getInputFormatClass();
  }

  /**
   * Emits the columns the views wrote (their output schemas) as one Put per row; rows for which
   * the views wrote nothing are not emitted.
   */
  public static class PostprocessingMapper extends ViewsMapper<ImmutableBytesWritable, IMWrappedPut> {

    @Override
    public void emitResult(Resource resource, Context context) throws IOException, InterruptedException {
      Put put = resource.createPut(addonSchema);
      if (put.isEmpty()) {
        context.getCounter("net.alribex", "rowsWithoutViewResult").increment(1);
        return;
      }
      IMWrappedPut wrappedPut = new IMWrappedPut(put);
      wrappedPut.setCompression(true);
      context.write(new ImmutableBytesWritable(put.getRow()), wrappedPut);
    }
  }

  /**
   * Reads a text file of URLs, one a line, and gives the table row of each URL (read with the
   * job's scan columns, versions and filter) as a Resource; URLs without a row are skipped.
   */
  public static class RandomAccessInputFormat extends FileInputFormat<Text, Resource> {

    @Override
    public RecordReader<Text, Resource> createRecordReader(InputSplit split, TaskAttemptContext context) {
      return new RandomAccessRecordReader();
    }
  }

  public static class RandomAccessRecordReader extends RecordReader<Text, Resource> {
    private final LineRecordReader lines = new LineRecordReader();
    private HTable table;
    private Scan scan;
    private RowSchema addOns;
    private Text key;
    private Resource value;

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
      lines.initialize(split, context);
      Configuration conf = context.getConfiguration();
      table = new HTable(conf, conf.get(TABLE_NAME_PARAM));
      String scanString = conf.get(TableInputFormat.SCAN);
      scan = new Scan();
      if (scanString != null) {
        scan.readFields(new DataInputStream(new ByteArrayInputStream(Base64.decode(scanString))));
      }
      addOns = Collection.readRegisteredAddonSchemasFromConfiguration(conf);
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
      while (lines.nextKeyValue()) {
        String url = lines.getCurrentValue().toString().trim();
        if (url.isEmpty()) {
          continue;
        }
        Result result = table.get(createGet(Bytes.toBytes(Resource.reverseKey(url))));
        if (result.isEmpty()) {
          LOG.info("No row for " + url);
          continue;
        }
        value = new Resource();
        if (addOns != null) {
          value.addToSchema(addOns, true);
        }
        value.wrapResult(result);
        key = new Text(value.getKey());
        return true;
      }
      return false;
    }

    private Get createGet(byte[] row) throws IOException {
      Get get = new Get(row);
      for (Map.Entry<byte[], NavigableSet<byte[]>> family : scan.getFamilyMap().entrySet()) {
        // a family read whole comes back from the serialized scan with no columns
        if (family.getValue() == null || family.getValue().isEmpty()) {
          get.addFamily(family.getKey());
        } else {
          for (byte[] qualifier : family.getValue()) {
            get.addColumn(family.getKey(), qualifier);
          }
        }
      }
      get.setMaxVersions(scan.getMaxVersions());
      if (scan.getFilter() != null) {
        get.setFilter(scan.getFilter());
      }
      return get;
    }

    @Override
    public Text getCurrentKey() {
      return key;
    }

    @Override
    public Resource getCurrentValue() {
      return value;
    }

    @Override
    public float getProgress() throws IOException {
      return lines.getProgress();
    }

    @Override
    public void close() throws IOException {
      lines.close();
      if (table != null) {
        table.close();
      }
    }
  }
}
