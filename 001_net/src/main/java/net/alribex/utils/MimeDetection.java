package net.alribex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.alribex.extractor.ExtractionException;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects the base media type of content with Tika, as MimeTypeExtractor does. Detection with a
 * timeout runs on worker threads, which {@link #destroy()} stops.
 */
public class MimeDetection {

	private static final Logger LOG = LoggerFactory.getLogger(MimeDetection.class);

	private final Detector detector;

	private ExecutorService executor;

	public MimeDetection() {
		detector = new DefaultDetector();
	}

	/**
	 * Detectors are looked up with the configuration's class loader, so a job's own jars count.
	 */
	public MimeDetection(Configuration conf) {
		// With the default constructor the detectors come from Tika's own lookup instead.
		detector = new DefaultDetector(conf.getClassLoader());
	}

	/**
	 * Detects from the content alone; the stream is not closed.
	 */
	public String detectMimeType(InputStream in) throws IOException {
		return detect(in, new Metadata());
	}

	/**
	 * Detects from the content, the URL and the declared MIME type of the version.
	 */
	public String detectMimeType(ResourceVersion resVersion) throws ExtractionException {
		Metadata metadata = new Metadata();
		// The name lets the detector use the file extension as a hint next to the content.
		metadata.set(Metadata.RESOURCE_NAME_KEY, resVersion.getKey());
		if (resVersion.getMime() != null) {
			metadata.set(Metadata.CONTENT_TYPE, resVersion.getMime());
		}
		InputStream in = null;
		try {
			in = resVersion.getContentAsInputStream();
			return detect(in, metadata);
		} catch (IOException ex) {
			throw new ExtractionException("Could not detect the MIME type of " + resVersion.getKey(), ex);
		} finally {
			if (in != null) {
				// A failed close is only logged, so it neither hides the detected type nor
				// replaces the first error.
				try {
					in.close();
				} catch (IOException ex) {
					LOG.warn("Could not close content of " + resVersion.getKey(), ex);
				}
			}
		}
	}

	/**
	 * Like {@link #detectMimeType(InputStream)}, but gives up after the given seconds.
	 *
	 * @return the media type, null on timeout or failure
	 */
	public String detectMimeTypeTimeout(final InputStream in, int seconds) {
		Future<String> future = getExecutor().submit(new Callable<String>() {
			@Override
			public String call() throws IOException {
				return detectMimeType(in);
			}
		});
		try {
			return future.get(seconds, TimeUnit.SECONDS);
		} catch (TimeoutException ex) {
			// Interrupts the worker; a detection that ignores the interrupt keeps running in the
			// background.
			future.cancel(true);
			LOG.warn("MIME detection timed out after " + seconds + " s");
		} catch (ExecutionException ex) {
			// The cause is what detectMimeType threw; the wrapper adds nothing.
			LOG.warn("MIME detection failed", ex.getCause());
		} catch (InterruptedException ex) {
			future.cancel(true);
			// The interrupt flag is set again so the caller still sees the interrupt.
			Thread.currentThread().interrupt();
		}
		return null;
	}

	/**
	 * Stops the worker threads of detectMimeTypeTimeout.
	 */
	public synchronized void destroy() {
		if (executor != null) {
			// Interrupts running detections; a later call to detectMimeTypeTimeout starts a new
			// pool.
			executor.shutdownNow();
			executor = null;
		}
	}

	private synchronized ExecutorService getExecutor() {
		if (executor == null) {
			// a detection that ignores the interrupt keeps its thread; the next one gets another
			executor = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "mime-detection");
					// Daemon threads, so a detection left running does not keep the JVM from
					// exiting.
					t.setDaemon(true);
					return t;
				}
			});
		}
		return executor;
	}

	private String detect(InputStream in, Metadata metadata) throws IOException {
		// TikaInputStream gives the detector mark/reset; closing it would close the caller's stream
		TikaInputStream tis = TikaInputStream.get(in);
		// getBaseType drops parameters: "text/html; charset=UTF-8" gives "text/html".
		return detector.detect(tis, metadata).getBaseType().toString();
	}
}
