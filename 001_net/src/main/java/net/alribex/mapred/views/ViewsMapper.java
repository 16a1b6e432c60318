/*
 * Base Hadoop mapper that runs every input Resource through a configured list of extraction views,
 * times each stage, gathers statistics, and leaves output to a subclass. setup checks the build id
 * and calls initialize, which builds the views, merges their schemas into addonSchema and turns on
 * withDeletion when that merged schema has meta:deleted. For each record, map calls processRow,
 * then collectStatistics, then emitResult. The TrackerNumber is shared with every view. cleanup
 * destroys the views, copies tracker sums whose names start with "CTR_" into Hadoop counters, adds
 * GC deltas, and always materializes the offline statistics.
 */
package net.alribex.mapred.views;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import net.alribex.IMConfiguration;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.utils.HostNameReverser;
import net.alribex.utils.JMXStats;
import net.alribex.utils.NormMap;
import net.alribex.utils.TrackerNumber;
import net.alribex.utils.Utils;
import net.alribex.utils.stats.OfflineStats;
import net.alribex.utils.stats.StatCounter;
import net.alribex.views.ExtractionView;
import net.alribex.views.ExtractionViewFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * The input is fixed to a Text key and a Resource value; subclasses pick the output types and
 * write records in emitResult.
 */
public abstract class
ViewsMapper<MAP_KEY_OUT, MAP_VALUE_OUT>
  extends Mapper<Text, Resource, MAP_KEY_OUT, MAP_VALUE_OUT> {

  private static final Log LOG = LogFactory.getLog(ViewsMapper.class);

  /**
   * Qualifier in the "meta" family; if any view's schema declares it, initialize sets
   * withDeletion.
   */
  public static final String DELETE_QUALIFIER = "deleted";

  private Configuration config;
  private String tableName;
  /**
   * Passed to every view in initialize, so views and mapper time into the same named trackers;
   * names starting with "CTR_" are copied to Hadoop counters in cleanup.
   */
  protected TrackerNumber tracker =  new TrackerNumber();
  /**
   * Counts records whose processing got past processRow; it sets the progress and status intervals
   * and tells map whether a readRecord timer is open.
   */
  protected int recordCounter = 0;
  protected int errorCounter = 0;
  /**
   * Union of all view schemas; it is merged into each row before the views see it.
   */
  protected RowSchema addonSchema;
  protected boolean withDeletion = false;

  /**
   * Each view is paired with its schema; processRow and the printed "View order" both follow this
   * map's key iteration order.
   */
  private ViewMap viewMap = new ViewMap();


  /******* Stats ************/

  private OfflineStats offlineStats = new OfflineStats();
  /**
   * Sampled when the mapper is built, so cleanup reports only GC activity that happened after that
   * point.
   */
  private long gcCount = JMXStats.getTotalGCCount();
  private long gcTime = JMXStats.getTotalGCTime();


  /**
   * Any failure in initialize is logged and rethrown unchecked, which fails the task before map
   * runs.
   */
  @Override
  public void setup(Context context)
    throws IOException, MasterNotRunningException, ZooKeeperConnectionException  {

    IMConfiguration.logPlatformInformation();
    IMConfiguration.printPlatformInformation();

    // make sure the buildId in the config is up-to-date
    IMConfiguration.validateBuildId(context.getConfiguration());

    try {
      this.initialize(context.getConfiguration());
    } catch (Exception e) {
      LOG.error("Could not initialize ViewsMapper ", e);
      throw new RuntimeException("Could not initialize ViewsMapper ", e);
    }
  }

  /**
   * Must run before map: processRow relies on viewMap and addonSchema being filled here. Views are
   * built in the order getViewNames returns.
   */
  public void initialize(Configuration conf)
    throws MasterNotRunningException, ZooKeeperConnectionException, IOException,
           InstantiationException, IllegalAccessException, ClassNotFoundException,
           NoSuchMethodException, IllegalArgumentException, InvocationTargetException,
           URISyntaxException {

    System.out.println("JVM pid: " + Utils.getPID());

    this.config = conf;
    this.tableName = IMConfiguration.getTableName(config);
    this.addonSchema = new RowSchema();

    tracker.startTrackerMilis("viewsInit");

    List<String> viewNames = IMConfiguration.getViewNames(config);
    for (String viewName: viewNames) {
      ExtractionViewFactory factory = IMConfiguration.getExtractionViewFactory(
          conf, tableName, viewName);

      ExtractionView view = factory.instantiateView(config, tracker);
      RowSchema viewSchema = view.getSchema();
      viewMap.putView(viewName, view, viewSchema);
      addonSchema.addToSchema(viewSchema);
    }
    tracker.endTrackerMilis("viewsInit");

    // Checked only after all schemas are merged, so a single view declaring meta:deleted turns
    // deletion on for the whole mapper.
    if (addonSchema.getQualifierNames("meta").contains(DELETE_QUALIFIER)) {
      LOG.info("Activated deletion based on deletion flag");
      System.out.println("Activated deletion based on deletion flag");
      withDeletion = true;
    }

    System.out.println("View order:");

    for (String viewName : viewMap.keySet()) {
      System.out.println(viewName);
    }

    System.out.println("ExtractorOrder:");

    for (String viewName : viewMap.keySet()) {
      viewMap.get(viewName).getFirst().printExtractorsInOrder();
    }

    System.out.println("Projected fields:");
    for (String family : addonSchema.getFamilyNames()) {
      for (String qualifier : addonSchema.getQualifierNames(family)) {
        System.out.println(family + "::" + qualifier);
      }
    }
    System.out.println();
  }

  /**
   * A readRecord timer is opened at the end of each call and closed at the start of the next, so
   * it measures the framework's time between records. The first call has no open timer, which
   * recordCounter being 0 detects.
   */
  @Override
  protected void map(Text key, Resource value, Context context)
    throws IOException, InterruptedException {
      tracker.startTrackerMilis("CTR_mapTotal");

      if (recordCounter > 0) {
        tracker.endTrackerMilis("readRecord");
      }

      tracker.setTaskContext(context);

      /** Processing logic **/
      tracker.startTrackerMilis("processRow");
      Resource processedRow = processRow(value);
      tracker.endTrackerMilis("processRow");

      tracker.startTrackerMilis("collectStatistics");
      // Incremented after processRow, so a record whose processing throws is never counted.
      recordCounter++;
      collectStatistics(processedRow);
      tracker.endTrackerMilis("collectStatistics");

      /**  Finalize **/
      tracker.startTrackerMilis("emitResult");
      emitResult(processedRow, context);
      tracker.endTrackerMilis("emitResult");

      // With 2500 records, full progress is printed after records 1000 and 2000, and the status is
      // refreshed every 100 records, e.g. "Records processed: 300, errors: 0".
      if (recordCounter % 1000 == 0){
        this.tracker.outProgressAll(true);
      }

      if (recordCounter % 100 == 0){
        context.setStatus("Records processed: " + recordCounter + ", " +
            "errors: " + errorCounter);
      }

      tracker.endTrackerMilis("CTR_mapTotal");
      // Left open until the next map call or cleanup closes it.
      tracker.startTrackerMilis("readRecord");
  }

  /**
   * A null resource is skipped. Otherwise the resource and TLD counters are always added. A row
   * with versions but no latest version stops the task, and a row with no versions only logs a
   * warning.
   */
  private void collectStatistics(Resource value){

    if (value == null) {
      return;
    }

    ResourceVersion resVersion = value.getLatestRowVersion(ResourceVersion.class);

    offlineStats.addToCounter("numberOfResourcesProcessed", 1);
    offlineStats.addToCounter("tld."+HostNameReverser.getDomainTLDSafe(value.getKey()), 1);

    if (value.getLatestRowVersion(ResourceVersion.class) == null &&
        !value.getRowVersions(ResourceVersion.class).isEmpty()) {
      throw new RuntimeException("FATAL: There is no latest version even though the row contains Versions: " + value.getKey());
    }

    if (value.getLatestRowVersion(ResourceVersion.class) == null) {
      LOG.warn("Row with no row versions: " + value.getKey());
      return;
    }

    long resLength = resVersion.getLength();

    tracker.addSingleValue("resourceLength", resLength);

    // Goes through addToHadoopCounter, so these counts surface as Hadoop counters only at cleanup.
    if (resVersion.isContentInHBase()) {
      addToHadoopCounter("contentInHBase", 1);
    } else {
      addToHadoopCounter("contentInHDFS", 1);
    }

    offlineStats.addToCounter("resourceLength", resLength);
    offlineStats.addToCounter("resourceVersionsStatusCodes." + resVersion.getStatusCode(), 1);
    offlineStats.addToCounter("numberOfResourceVersions", 1);

    // The counter name is built by string concatenation, so a null language or MIME value becomes
    // the suffix "null".
    offlineStats.addToCounter("resourceVersionsLanguages." + resVersion.getQualifierValue("meta", "language"), 1);
    offlineStats.addToCounter("resourceVersionsDetectedMIME." + resVersion.getDetectedMime(), 1);
  }


  /****
   * Function that processes a hbase Row
   ****/
  public Resource processRow(Resource value)
    throws IOException {

    // Gives the row every view's columns before any view runs. The same instance is changed in
    // place and returned.
    value.addToSchema(addonSchema, true);

    for (String viewName : viewMap.keySet()) {
      ExtractionView view = viewMap.getView(viewName);
      try {
        // The finally block destroys each view's extraction result even if processing or flushing
        // throws. The exception still propagates and skips the remaining views.
        view.processRow(value);
        view.getOutputPipe().flushResult();
      } finally {
        view.getOutputPipe().destroyExtractionResult();
      }
    }
    return value;
  }

  public abstract void emitResult(Resource resource, Context context)
    throws IOException, InterruptedException;

  /**
   * The outer finally materializes the offline statistics even if an earlier step throws. A
   * failure while destroying views in the first loop is only logged.
   */
  @Override
  protected void cleanup(Context context)
    throws IOException, InterruptedException {

    try {
      super.cleanup(context);

      try {
        for (Pair<ExtractionView, RowSchema> view : viewMap.values()) {
          view.getFirst().destroy();
        }
      } catch (Exception ex) {
        LOG.error("Could not destroy views", ex);
      }

      // Closes the readRecord timer that the last map call opened.
      tracker.endTrackerMilis("readRecord");
      tracker.outProgressAll(true);

      //Add tracker counters to hadoop
      for (String name : tracker.getTrackers()) {
        if (name.startsWith("CTR_")) {
          NormMap trackerValues = tracker.getNormMap(name);

          if (trackerValues != null) {
            // The prefix is stripped, e.g. tracker "CTR_mapTotal" becomes counter "mapTotal" in
            // group net.alribex.map, set to the sum truncated to long.
            context.getCounter("net.alribex.map",  name.substring("CTR_".length())).setValue((long)trackerValues.sum());
          }
        }
      }

      Map<String, StatCounter> counters = offlineStats.getAllCountersForPrefix("resourceVersionsDetectedMIME");
      if (counters != null) {
        for (Map.Entry<String, StatCounter> entry : counters.entrySet()) {
          System.out.println(entry.getKey() + ": " + entry.getValue());
        }
      }

      for (Pair<ExtractionView, RowSchema> p : viewMap.values()) {
        p.getFirst().destroy();
      }

      context.getCounter(JMXStats.JMXStatistics.GC_COUNT).increment(JMXStats.getTotalGCCount() - gcCount);
      context.getCounter(JMXStats.JMXStatistics.GC_TIME).increment(JMXStats.getTotalGCTime() - gcTime);

    } finally {
      offlineStats.materialize(context);
    }
  }

  public ViewMap getViewMap() {
    return viewMap;
  }

  /**
   * Shortens the class-name prefix, e.g. net.alribex.mapred.views.Foo with "contentInHBase"
   * becomes tracker "CTR_n.i.m.views.Foo - contentInHBase". cleanup publishes it as a Hadoop
   * counter.
   */
  private void addToHadoopCounter(String name, long value) {
    String className = getClass().getName();
    String prefix = "net.alribex.mapred.";

    if (className.startsWith(prefix)) {
      className = "n.i.m." + className.substring(prefix.length());
    }

    if (tracker != null) {
      tracker.addSingleValue("CTR_"+ className +" - " + name, value);
    }
  }
}
