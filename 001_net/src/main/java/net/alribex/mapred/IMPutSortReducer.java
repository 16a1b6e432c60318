/*
 * Sorts and writes HBase puts grouped by row key, optionally running each row through a pluggable
 * CoProcessor first. Without a CoProcessor, each group's wrapped puts are unwrapped lazily and
 * passed straight to a WrappedHBasePutSortReducer, which produces the KeyValue output. With one,
 * setup loads the CoProcessor, the views' extra schema and an HTable. reduce then walks one shared
 * ResultScanner forward in step with the sorted incoming row keys, merge-join style, to find each
 * row's existing reference data. The CoProcessor rewrites the row, and the single resulting Put
 * goes to the wrapped reducer. cleanup finishes the CoProcessor, closes the table and publishes
 * scanner statistics as job counters.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.alribex.IMConfiguration;
import net.alribex.hbase.CoProcessor;
import net.alribex.hbase.CoProcessorException;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.utils.TrackerNumber;
import net.alribex.utils.Utils;
import net.alribex.views.ExtractionView;
import net.alribex.views.ExtractionViewFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.UnknownScannerException;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.ScannerTimeoutException;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.regionserver.LeaseException;
import org.apache.hadoop.mapreduce.Reducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IMPutSortReducer extends Reducer<
  ImmutableBytesWritable,
  IMWrappedPut,
  ImmutableBytesWritable,
  KeyValue> {

  public static final Logger LOG = LoggerFactory.getLogger(IMPutSortReducer.class);

  /**
   * Does the actual sorting and KeyValue emission; every reduce path ends in a call to it, and
   * setup and cleanup are forwarded to it.
   */
  private WrappedHBasePutSortReducer wrappedReducer;

  /**
   * Configuration key holding the fully qualified CoProcessor class name that loadCoProcessor
   * instantiates.
   */
  public static final String COPROCESSOR_STUB_CLASS = "im.coprocessor.class";

  /**
   * Rows fetched per scanner round trip, and also the block length reduce uses to decide whether
   * the open scanner is still producing matches.
   */
  public static final int SCANNER_CACHE = 500;
  /**
   * Cursor kept across reduce calls: currentResult is the first table row not yet known to sort
   * before the incoming keys, or null once the table is exhausted.
   */
  private ResultScanner rowScanner;
  private Result currentResult;

  private CoProcessor coProcessor;
  private HTable hTable;
  /**
   * Stays true until the first reduce call opens the scanner at that call's key, so scanning
   * starts at the task's first key rather than at the table start.
   */
  private boolean firstRun;

  /**
   * Times are kept in nanoseconds and the rest are counts; cleanup reports them as job counters.
   */
  private long totalScannerTime;
  private long totalScannerInitTime;
  private long totalScannedRecords;
  /**
   * Rows taken from the current scanner since it was opened, starting at 1 for the row initScanner
   * fetches.
   */
  private long currentScannerRecords;
  /**
   * Reduce calls that stopped inside the current scanner block; a value of zero at a block
   * boundary makes reduce reopen the scanner.
   */
  private long currentCacheMatches;
  private long scannerResets;
  private long scannerTimeouts;

  /**
   * Union of all configured views' schemas, added together with the CoProcessor output schema to
   * the Resource built from each row's puts.
   */
  private RowSchema viewAddonSchema;

  private boolean withCoProcessor;

  private TrackerNumber tracker = new TrackerNumber();

  @Override
  protected void setup(Context context) throws IOException, InterruptedException {
    IMConfiguration.logPlatformInformation();
    IMConfiguration.printPlatformInformation();
    IMConfiguration.validateBuildId(context.getConfiguration());

    System.out.println("JVM pid: " + Utils.getPID());

    wrappedReducer = new WrappedHBasePutSortReducer();
    // The wrapped reducer is initialised with the same context so it can write output through it.
    wrappedReducer.setup(context);

    // Defaults to false, in which case no table, scanner or CoProcessor is created and reduce only
    // forwards puts.
    withCoProcessor = context.getConfiguration().getBoolean("net.alribex.coprocessor.activated",false);
    if (withCoProcessor) {
      loadCoProcessor(context);
    }

  }

  /**
   * Any failure to load, instantiate or configure the class becomes a RuntimeException, so the
   * task fails at setup instead of processing rows without it.
   */
  private void loadCoProcessor(Context context) throws IOException {
    String clsName = context.getConfiguration().get(COPROCESSOR_STUB_CLASS);

    try {
      // newInstance needs an accessible no-argument constructor on the named class.
      coProcessor = (CoProcessor) getClass().getClassLoader().loadClass(clsName).newInstance();
      coProcessor.configure(context, context.getConfiguration());
    } catch (Exception e) {
      LOG.error("Could not instantiate CoProcessor", e);
      throw new RuntimeException("Could not instantiate CoProcessor", e);
    }

    // The same "tableName" value selects both the views whose schemas are merged and the table
    // that is scanned.
    String tableName = context.getConfiguration().get("tableName");

    viewAddonSchema = loadAddonSchemaFromViews(context.getConfiguration(),tableName);

    hTable = new HTable(context.getConfiguration(),tableName);
    hTable.setScannerCaching(SCANNER_CACHE);

    totalScannerTime = 0;
    totalScannedRecords = 0;
    // Forces the scanner to be opened lazily by the first reduce call, which is the first point
    // where a start key is known.
    firstRun = true;
  }

  /**
   * Opens a scanner starting at startKey inclusive, limited to the reference schema's columns and
   * newest version. It fetches the first row at once so currentResult is ready to compare, which
   * is null when no row exists at or after startKey. The block counters restart because a new
   * scanner starts a new batch count.
   */
  private void initScanner(byte[] startKey) throws IOException {
    Scan scan = new Scan(startKey);

    scan.setMaxVersions(1);

    RowSchema schema = coProcessor.getReferenceSchema();

    for (String family: schema.getFamilyNames()) {
      for (String qualifier: schema.getQualifierNames(family)) {

        LOG.info("CoProcessor Scan Field: " + family + "::" + qualifier);
        scan.addColumn(family.getBytes("UTF-8"), qualifier.getBytes("UTF-8"));
      }
    }

    rowScanner = hTable.getScanner(scan);

    currentResult = rowScanner.next();
    currentScannerRecords = 1;
    currentCacheMatches = 0;
  }

  /**
   * Point lookup of one row using the same column selection as initScanner, newest version only,
   * with block caching enabled.
   */
  private Result executeGet(byte[] key) throws IOException {
    Get get = new Get(key);

    RowSchema schema = coProcessor.getReferenceSchema();

    for (String family: schema.getFamilyNames()) {
      for (String qualifier: schema.getQualifierNames(family)) {
        get.addColumn(family.getBytes("UTF-8"), qualifier.getBytes("UTF-8"));
      }
    }

    get.setMaxVersions(1);
    get.setCacheBlocks(true);
    return hTable.get(get);
  }

  @Override
  protected void reduce(
    ImmutableBytesWritable row,
    Iterable<IMWrappedPut> puts,
    Context context
  ) throws IOException, InterruptedException {
    if (withCoProcessor) {
      // Copies only the valid slice of the writable's backing array, which can be larger than the
      // key it holds.
      byte[] rowKey = new byte[row.getLength()];
      System.arraycopy(row.get(),row.getOffset(),rowKey,0,row.getLength());

      if (firstRun) {
        LOG.info("Init scanner");
        initScanner(rowKey);
        firstRun = false;
      }

      boolean foundMatch = false;
      long start = System.nanoTime();

      long numTimeouts = 0;
      // Advances the shared scanner until its row is at or past the incoming key; because reduce
      // keys arrive in ascending byte order, rows skipped here are never needed again.
      while (currentResult != null) {
        // With SCANNER_CACHE at 500, this fires when the count reaches 499, 999, 1499 and so on,
        // about once per cached batch. If no reduce call stopped in that block, the scanner is
        // reopened at the current key, jumping over the unneeded rows in between instead of paging
        // through them.
        if (currentScannerRecords % SCANNER_CACHE == SCANNER_CACHE - 1) {
          //Possible scanner cache timeout
          tracker.addSingleValue("scan block hits", currentCacheMatches);
          if (currentCacheMatches == 0) {
            //Reset scanner
            long startInit = System.nanoTime();
            rowScanner.close();
            initScanner(rowKey);
            long endInit = System.nanoTime();
            totalScannerInitTime += (endInit-startInit);
            scannerResets ++;
          } else {
            currentCacheMatches = 0;
          }
        }

        // Byte-wise comparison: a positive result means the incoming key sorts after the scanner's
        // row, so the scanner must move on.
        int comp = row.compareTo(currentResult.getRow());

        if (comp > 0 ) {
          //Scanner is behind, need to fetch next
          try {
            // Returns null at the end of the table, which ends this loop with no match; because
            // resets only happen inside the loop, every later key also gets no match.
            currentResult = rowScanner.next();
            currentScannerRecords ++;
            totalScannedRecords ++;
          } catch (ScannerTimeoutException ex) {
            scannerTimeouts ++;
            numTimeouts ++;
            if (numTimeouts == 3) {
              throw new RuntimeException("Too many scanner timeouts for one record", ex);
            }

            //Try to reset scanner
            initScanner(rowKey);
          } catch (UnknownScannerException ex) {
            scannerTimeouts ++;
            numTimeouts ++;
            if (numTimeouts == 3) {
              throw new RuntimeException("Too many scanner timeouts for one record", ex);
            }

            //Try to reset scanner
            initScanner(rowKey);
          } catch (LeaseException ex) {
            scannerTimeouts ++;
            numTimeouts ++;
            if (numTimeouts == 3) {
              throw new RuntimeException("Too many scanner timeouts for one record", ex);
            }

            //Try to reset scanner
            initScanner(rowKey);
          }

          continue;
        } else if (comp == 0) {
          //currentResult has key
          foundMatch = true;
          currentCacheMatches++;
          break;
        } else {
          //Scanner has passed current -> no match
          foundMatch = false;
          currentCacheMatches++;
          break;
        }

      }

      long end = System.nanoTime();
      totalScannerTime += (end-start);

      // Remains null when no table row matched, and process receives that null.
      ResourceVersion referenceVersion = null;

      if (foundMatch) {
        Resource reference = new Resource();
        reference.addToSchema(coProcessor.getReferenceSchema(),true);
        reference.wrapResult(currentResult);
        referenceVersion = reference.getLatestRowVersion(ResourceVersion.class);
      }

      // All puts of the group are merged into one Resource carrying both the view addon columns
      // and the CoProcessor output columns.
      Resource res = new Resource();
      res.addToSchema(viewAddonSchema,true);
      res.addToSchema(coProcessor.getOutputSchema(),true);
      for (IMWrappedPut put: puts) {
        res.wrapPut(put.getPut());
      }

      String originalKey = res.getKey();

      Resource processedResource;

      try {
        processedResource = coProcessor.process(res,referenceVersion);
      } catch (CoProcessorException e) {
        throw new RuntimeException("Error during execption of CoProcessor",e);
      }

      //This will actually forbid the changing of keys :'(
      //Maybe solve with Put key alignment
      if (!originalKey.equals(processedResource.getKey())) {
        throw new RuntimeException("Fatal: Key was changed");
      }

      final Put processedPut = processedResource.createPut();

      // A fresh one-element list per iterator() call lets the wrapped reducer iterate more than
      // once and still see the single processed Put.
      wrappedReducer.reduce(row,new Iterable<Put>() {
        @Override
        public Iterator<Put> iterator() {
          LinkedList<Put> list = new LinkedList<Put>();
          list.add(processedPut);

          return list.iterator();
        }
      },(Reducer.Context) context);
    } else {
      // The raw Context cast lets this reducer's context be handed to the wrapped reducer despite
      // their differing type parameters.
      wrappedReducer.reduce(row, unwrapPutIterable(puts), (Reducer.Context) context);
    }
  }

  /**
   * Lazy view that unwraps each IMWrappedPut to its Put as the wrapped reducer iterates; nothing
   * is collected up front, and remove is delegated to the underlying iterator.
   */
  private Iterable<Put> unwrapPutIterable(final Iterable<IMWrappedPut> wrappedPuts) {
    return new Iterable<Put>() {
      @Override
      public Iterator<Put> iterator() {
        return new Iterator<Put>() {
          Iterator<IMWrappedPut> iterator = wrappedPuts.iterator();

          @Override
          public boolean hasNext() {
            return iterator.hasNext();
          }

          @Override
          public Put next() {
            return iterator.next().getPut();
          }

          @Override
          public void remove() {
            iterator.remove();
          }
        };
      }
    };
  }

  /**
   * Builds one schema from the schemas of every view configured for the table, each created
   * through its factory; an empty view list yields an empty schema.
   */
  private RowSchema loadAddonSchemaFromViews(Configuration config, String tableName) {
    List<String> viewNames = IMConfiguration.getViewNames(config);
    RowSchema addonSchema = new RowSchema();

    try {
      for (String viewName: viewNames) {
        ExtractionViewFactory factory = IMConfiguration.getExtractionViewFactory(
          config,
          tableName,
          viewName);
        ExtractionView view = factory.instantiateView(config);
        RowSchema viewSchema = view.getSchema();
        addonSchema.addToSchema(viewSchema);
      }

      for (String family: addonSchema.getFamilyNames()) {
        for (String qualifier: addonSchema.getQualifierNames(family)) {
          LOG.info("View addon: " + family + "::" + qualifier);
        }
      }

      return addonSchema;
    } catch (Exception ex) {
      throw new RuntimeException("Can't load view information");
    }
  }

  /**
   * CoProcessor finish errors and close or counter errors are only logged, so they do not prevent
   * the wrapped reducer's cleanup from running.
   */
  @Override
  protected void cleanup(Context context) throws IOException, InterruptedException {

    if (withCoProcessor) {
      if (coProcessor != null) {
        try {
          coProcessor.finish();
        } catch (Exception ex) {
          LOG.error("Could not finish CoProcessors properly.", ex);
        }
      }

      // Nanoseconds to milliseconds; for example 2,500,000,000 ns becomes 2500 ms.
      long scanMs = totalScannerTime / 1000000;
      LOG.info("Total scanner time: " + scanMs + " ms");

      try {
        hTable.close();

        context.getCounter("net.alribex", "Total records scanned")
          .setValue(totalScannedRecords);
        context.getCounter("net.alribex", "Scanner timeouts")
          .setValue(scannerTimeouts);
        context.getCounter("net.alribex", "Total scanner init time (ms)")
          .setValue(totalScannerInitTime / 1000000);
        context.getCounter("net.alribex", "Total scanner time (ms)")
          .setValue(scanMs);
        context.getCounter("net.alribex", "Total scanner resets")
          .setValue(scannerResets);

        tracker.outProgress("scan block hits",false);
      } catch (Exception ex) {
        LOG.warn("Could not set counter");
      }
    }

    wrappedReducer.cleanup(context);
  }

}
