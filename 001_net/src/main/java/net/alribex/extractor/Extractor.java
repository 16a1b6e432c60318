package net.alribex.extractor;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.Version;
import net.alribex.views.filters.EmptyFilter;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.filter.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @brief Abstract class for extracting information from web content.
 * 
 * An extractor is processing one or more resources, assuming it can access the
 * content of these resources in some way.
 * 
 */
public abstract class Extractor extends Processor {

  /** The prefix for the counter names of the extractors. */
  public final static String COUNTER_TRACKER_PREFIX = "CTR_";

  /** The Unknown version (in case no latest version of the resource can be
   * found). */
  private final static Version UNKNOWN_VERSION = new Version(1988L);

  /** The Constant LOG. */
  public final static Logger LOG = LoggerFactory.getLogger(Extractor.class);

  /** The filter. */
  private Filter filter = new EmptyFilter();

  /** The kill switch used for eventually killing threads. */
  private KillSwitch killSwitch = new KillSwitch();

  /**
   * Indicate whether an availability check was peformed.
   */
  private boolean availabilityChecked = false;

  /**
   * Indicate whether an error occured during extraction process
   */
  private boolean failedInLastExtract = false;

  /**
   * @param String
   *          name
   * @param Configuration
   *          config
   * 
   */
  public Extractor(String name, Configuration config) {
    super(name, config);
  }

  /**
   * Gets the failure status.
   * 
   * @return true if extract has failed.
   */
  public boolean isFailedInLastExtract() {
    return failedInLastExtract;
  }

  /**
   * The filter associated to the extractor.
   */
  public Filter getFilter() {
    return filter;
  }

  /**
   * Sets the filter.
   * 
   * @param filter
   *          the new filter
   */
  public void setFilter(Filter filter) {
    this.filter = filter;
  }

  /**
   * Real extraction process.
   * 
   * @param ResourceVersion
   *          source
   * @return ExtractionResult
   * @throws ExtractionException
   *           the extraction exception
   */
  public abstract ExtractionResult extract(ResourceVersion source) throws ExtractionException;

  /**
   * Extract all the versions of a resource.
   * 
   * @throws TimeoutException
   *           the timeout exception
   * @param Resource
   *          resource
   * @return ExtractionResult a map with one entry for
   *         each version if they exists AND the
   *         corresponding (key, value) entry if there was no error. The entry
   *         value is an empty extractionResult if there was an exception during
   *         the extract method on this version.
   */
  public final Map<Version, ExtractionResult> extract(Resource resource) throws ExtractionException, TimeoutException {
    // Reset on every call, so the flag only reflects errors from this invocation, including
    // per-version and aggregation failures.
    failedInLastExtract = false;

    Map<Version, ExtractionResult> overallResult = new HashMap<Version, ExtractionResult>();

    // Make some common checks
    if (!availabilityChecked) {
      // Runs at most once per instance unless an override of checkExtractorAvailability skips
      // setting the flag; its return value is ignored here.
      checkExtractorAvailability();
    }

    // Special extractors handle the whole resource themselves, so no per-version results are built
    // and an empty map is always returned.
    if (this instanceof SpecialResourceExtractor) {
      // ok it's an SpecialResourceExtractor
      try {
        long start = System.currentTimeMillis();
        ((SpecialResourceExtractor) this).extractSpecial(resource);
        long end = System.currentTimeMillis();
        addToHadoopCounter("Processing Time (ms)", end - start);
      } catch (FatalExtractionException ex) {
        addToHadoopCounter("Fatal Extraction Exception", 1);
        LOG.error("FATAL Error during execution: " + resource.getKey(), ex);
        // A fatal exception is rethrown unchecked to abort the whole job; ordinary exceptions are
        // only counted and logged.
        throw new RuntimeException("FATAL Error during execution: " + resource.getKey());
      } catch (Exception ex) {
        LOG.error("Error during execution: " + resource.getKey(), ex);
        failedInLastExtract = true;
        addToHadoopCounter("Extraction Exception", 1);
      }

      return overallResult;
    }

    // Each version is processed independently; one failing version does not stop the others.
    Iterable<? extends ResourceVersion> resourceVersions = resource.getRowVersions(ResourceVersion.class);

    for (ResourceVersion resVersion : resourceVersions) {
      Version version = resVersion.getVersion();
      try {
        ExtractionResult result = extractVersion(resVersion);
        overallResult.put(version, result);

      } catch (FatalExtractionException ex) {
        addToHadoopCounter("Fatal Extraction Exception", 1);
        LOG.error("FATAL Error during execution: " + resVersion.getKey(), ex);
        throw new RuntimeException("FATAL Error during execution: " + resVersion.getKey());
      } catch (Exception ex) {
        LOG.error("Error during execution: " + resVersion.getKey(), ex);
        failedInLastExtract = true;
        addToHadoopCounter("Extraction Exception", 1);
      } finally {

        // The finally block guarantees one entry per version: a failed version gets an empty
        // result carrying the output schema.
        ExtractionResult get = overallResult.get(resVersion.getVersion());
        if (get == null) {
          get = new ExtractionResult(getOutputSchema());
          overallResult.put(version, get);
        } else {
          // Only results that were actually produced are counted as empty here; the placeholder
          // for a failed version is not.
          if (get.getFeatures().isEmpty()) {
            addToHadoopCounter("Empty Results", 1);
          }
        }

      }
    }

    // Aggregate all the results of each version
    if (this instanceof AggregatesResultsOfVersions) {

      try {
        // Aggregation sees the full per-version map, including empty placeholders, before it is
        // replaced.
        ExtractionResult aggregated = ((AggregatesResultsOfVersions) this).aggregateResultVersions(overallResult);

        ResourceVersion resVersion = resource.getLatestRowVersion(ResourceVersion.class);
        Version latest;
        if (resVersion != null) {
          latest = resVersion.getVersion();
          // After aggregation the map holds a single entry, keyed by the latest version, or by
          // UNKNOWN_VERSION when no latest version exists.
          overallResult.clear();
          overallResult.put(latest, aggregated);
        } else {
          overallResult.clear();
          overallResult.put(UNKNOWN_VERSION, aggregated);
        }

        if (aggregated.getFeatures().isEmpty()) {
          addToHadoopCounter("Empty Aggregation Results", 1);
        }

      } catch (Exception ex) {
        LOG.error("Error during aggregation: " + resource.getKey(), ex);
        failedInLastExtract = true;
        addToHadoopCounter("Extraction Exception", 1);
      }
    }
    return overallResult;
  }

  /**
   * This method extract one version. It uses withTimeout if timeout is active.
   * Timeout use a threadPool and will cancel the threadPool(+thread) if the
   * thread is "hang"
   * 
   * @param resVersion
   *          the resource version
   * @return the extraction result
   * @throws ExtractionException
   *           the extraction exception
   */
  public final ExtractionResult extractVersion(ResourceVersion resVersion) throws ExtractionException {
    // Counters are updated in the calling thread, even when the extraction itself runs on the
    // executor.
    addToHadoopCounter("Processed Versions", 1);
    long start = System.currentTimeMillis();

    ExtractionResult result;
    if (withTimeOut()) {
      result = extractTimeout(resVersion);
    } else { // no timeout
      result = extract(resVersion);
    }

    long end = System.currentTimeMillis();
    addToHadoopCounter("Processing Time (ms)", end - start);
    // Elapsed time is split by outcome, so slow empty extractions can be told apart from
    // productive ones.
    if (result.getFeatureList().isEmpty()) {
      addToHadoopCounter("Processing Time (ms) Empty results", end - start);
    } else {
      addToHadoopCounter("Processing Time (ms) Non-empty results", end - start);
    }
    return result;
  }

  /**
   * Enacapsulate (timeout) of the actual extract method in order to perform
   * time-critical extraction or corrupt occur during the extraction on the
   * resourceVersion.
   * 
   * @param resourceVersion
   *          The actual resourceVersion
   * @return The extractionResults
   */
  private final ExtractionResult extractTimeout(final ResourceVersion resourceVersion) throws FatalExtractionException {
    Callable<ExtractionResult> extractCallable = new Callable<ExtractionResult>() {

      @Override
      public ExtractionResult call() throws Exception {
        return extract(resourceVersion);
      }

    };

    Future<ExtractionResult> future = getExecutor().submit(extractCallable);
    // Pre-filled with an empty schema-bearing result, so every failure path still returns a
    // usable, non-null result.
    ExtractionResult extractResult = new ExtractionResult(getOutputSchema());
    try {
      // extract runs on the single-thread executor, so a timed-out task that is still running
      // blocks later submissions until the executor is replaced.
      extractResult = future.get(getTimeout(), TimeUnit.SECONDS);

    } catch (InterruptedException ex) {
      addToHadoopCounter("Interrupted", 1);
      LOG.error("Interrupted while executing: " + resourceVersion.getKey(), ex);

    } catch (ExecutionException ex) {
      // getCause unwraps the exception thrown inside extract; the wrapper alone would hide it. A
      // fatal one is passed on, as without a timeout, so the caller aborts the job.
      if (ex.getCause() instanceof FatalExtractionException) {
        throw (FatalExtractionException) ex.getCause();
      }
      LOG.error("Error during execution: " + resourceVersion.getKey(), ex.getCause());
      failedInLastExtract = true;
      addToHadoopCounter("Extraction Exception", 1);

    } catch (TimeoutException ex) {
      // timeout behavior
      // we will continue, if a timeout happens, we will remove the
      // resultExtraction if it exists
      // and generate an empty one (with good schema)
      // so that the map stage has a 'result' for each documentVersion

      addToHadoopCounter("Timeout", 1);

      // 1st step: ask for cancel
      future.cancel(true);
      // 2sd step: use the kill switch
      killSwitch.killed = true;
      // Streams wrapped before this point keep the old, now-killed switch and fail on their next
      // call; streams created afterwards get the fresh switch.
      killSwitch = new KillSwitch();

      // 3rd step: shutdown the pool and try wait a bit and reset
      // (in fact, the executor will generate a new instance of itself)
      getExecutor().shutdown();
      try {
        // Waits up to another full timeout period for the hung thread; a thread that never stops
        // is abandoned, which is acceptable because pool threads are daemons.
        if (!getExecutor().awaitTermination(getTimeout(), TimeUnit.SECONDS)) {
          // didn't shutdown well
        }
      } catch (InterruptedException e) {
        // didn't shutdown well
      } finally {
        // Always replaces the executor, because a shut-down executor rejects all further
        // submissions.
        resetExecutor();
      }

      LOG.error("Timeout during execution: " + resourceVersion.getKey(), ex);
    }

    // We WILL have a proper schema on the output
    return extractResult;
  }

  /**
   * Add a value to hadoop counter if possible or do nothing.
   * 
   * @param name
   *          the counter name
   * @param value
   *          the value to add
   */
  protected void addToHadoopCounter(String name, long value) {
    // we use currentClass and not class (because we want the
    // realClass and not a plugin one
    String className = getClass().getName();
    // Shortens class names under this prefix in counter names, for example
    // "net.alribex.extraction.X" becomes "n.i.e.X".
    String prefix = "net.alribex.extraction";
    if (className.startsWith(prefix)) {
      className = "n.i.e" + className.substring(prefix.length());
    }

    // Counters are silently skipped until setTracker has been called.
    if (tracker != null) {
      tracker.addSingleValue(COUNTER_TRACKER_PREFIX + className + " - " + name, value);
    }

  }

  /**
   * Gets the input stream. It is a input stream killable by the killSwitch if
   * timeout.
   * 
   * @param is
   *          the actual inputStream
   * @return the killable input stream
   */
  public InputStream getKillableInputStream(final InputStream is) {
    if (is == null) {
      return null;
    }

    // Every operation checks the switch first, so a hung extraction that reads through this
    // wrapper stops at its next read after a timeout.
    return new InputStream() {
      // ensure that the killSwitchToAssert doesn't change for this inputStream
      KillSwitch streamKillSwitch = killSwitch;

      @Override
      public int read() throws IOException {
        assertNotKilled();
        return is.read();
      }

      @Override
      public int read(byte[] b) throws IOException {
        assertNotKilled();
        return is.read(b);
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        assertNotKilled();
        return is.read(b, off, len);
      }

      @Override
      public boolean markSupported() {
        assertNotKilled();
        return is.markSupported();
      }

      @Override
      public synchronized void mark(int readlimit) {
        assertNotKilled();
        is.mark(readlimit);
      }

      @Override
      public synchronized void reset() throws IOException {
        assertNotKilled();
        is.reset();
      }

      @Override
      public int available() throws IOException {
        assertNotKilled();
        return is.available();
      }

      @Override
      public long skip(long n) throws IOException {
        assertNotKilled();
        return is.skip(n);
      }

      @Override
      public void close() throws IOException {
        // The underlying stream is closed before the check, so it is released even when the switch
        // has fired.
        is.close();
        assertNotKilled();
      }

      /**
       * Throws a KilledError if the parent kill switch is active.
       */
      private void assertNotKilled() {
        // if the parent killswitch is active, we will throw an
        // unchecked exception which
        // will stop the execution
        if (streamKillSwitch.killed) {
          // but first we close the stream of things nicely
          try {
            if (is != null) {
              is.close();
            }
          } catch (IOException e) {
          }
          // An Error rather than an Exception, so the extraction code cannot easily swallow it
          // with catch (Exception).
          throw new KilledError();
        }
      }

    };
  }

  /**
   * An killswitch instance.
   * 
   */
  private static class KillSwitch {
    /** The killed. */
    private boolean killed = false;
  }

  /**
   * Exception for kill the extractor.
   * 
   */
  private static class KilledError extends Error {
  }

  /**
   * Allows checks to be performed before extractor execution.
   * 
   * @return true, if successful
   */
  public boolean checkExtractorAvailability() {
    availabilityChecked = true;
    return true;
  }

}
