/*
 * Adds a numeric capture id to each resource version by turning its meta:archiveName cell into a
 * capture string and looking that string up in a mapping loaded from a Hadoop file system. The
 * mapping path comes from the im.captureId.mappingFile parameter. That file is read lazily on the
 * first extract call and then kept for the instance's lifetime.
 */
package net.alribex.extraction;

import java.io.IOException;
import java.io.InputStream;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.migration.CaptureIdMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * The capture-id extractor adds the capture-id into the cell, based
 * on a capture-string
 */
public class CaptureIdExtractor extends Extractor {
	
	/**
	 * Parameter naming the mapping file path, which is resolved against the file system given by
	 * this extractor's Hadoop configuration.
	 */
	public static final String MAPPING_FILE = "im.captureId.mappingFile";
	public static final String CAPTURE_FEATURE = "captureId";
	
	
	/**
	 * Guards init so that the mapping file is read at most once per instance.
	 */
	private boolean initialized = false;
	private CaptureIdMap mapping;
	
	public CaptureIdExtractor(String name, Configuration config) {
		super(name, config);
	}

	protected void createOutputSchema() {
		addFeatureToOutputSchema(CAPTURE_FEATURE, Long.class.getCanonicalName());
		
		addExpectedParameter(MAPPING_FILE, String.class.getCanonicalName());
	}

	public ExtractionResult extract(ResourceVersion resource) throws ExtractionException {
		init();
		
		ExtractionResult result = new ExtractionResult(getOutputSchema());

		String archiveName = resource.getQualifierValue("meta", "archiveName");
		// A null capture string leaves the result empty rather than failing.
		String captureString = CaptureIdMap.getCaptureString(archiveName);

		if (captureString != null) {

			try {
				// Any NullPointerException from the lookup is rethrown as an unchecked
				// RuntimeException, so it passes callers that only handle ExtractionException and
				// stops extraction instead of skipping the resource.
				long captureId = mapping.get(captureString);
				result.addFeature(new Feature("captureId", captureId));
			} catch (NullPointerException ex) {
				throw new RuntimeException("CaptureString " + captureString + " does not exist in mapping file");
			}
		}

		return result;
	}

	private void init() throws ExtractionException {
		if (initialized) { return; } else { initialized = true; }
		
		String mappingsPath = (String) getParameter(MAPPING_FILE);

		Configuration hdfsConf = this.config;
		try {
			FileSystem dfs = FileSystem.get(hdfsConf);
			InputStream is = dfs.open(new Path(mappingsPath));
			mapping = CaptureIdMap.loadFromStream(is);
			is.close();
		} catch (IOException e) {
			throw new ExtractionException("Could not load mapping file: "
					+ mappingsPath);
		}
	}

	public boolean withTimeOut() {
		return false;
	}

}
