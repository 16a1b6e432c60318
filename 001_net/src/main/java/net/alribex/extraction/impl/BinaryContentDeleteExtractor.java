/*
 * Drops the stored raw content of PDF resources once text has been extracted from them, and
 * reports 1 under deletedContent when it does. The Hadoop file system is obtained once in the
 * constructor and is used for resources whose content is stored outside HBase.
 */
package net.alribex.extraction.impl;

import java.io.IOException;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class BinaryContentDeleteExtractor extends Extractor {

	public static final String DELETED_FEATURE = "deletedContent";

	private final FileSystem fs;

	public BinaryContentDeleteExtractor(String name, Configuration config) {
		super(name, config);

		try {
			this.fs = FileSystem.get(config);
		} catch (IOException e) {
			throw new RuntimeException("Could not instantiate file system");
		}
	}

	@Override
	public ExtractionResult extract(ResourceVersion resourceVersion)
			throws ExtractionException {
		ExtractionResult er = new ExtractionResult(getOutputSchema());

		String detectedMime = resourceVersion.getDetectedMime();
		// Acts only when the MIME type contains "pdf" and at least one of the baseline textTitle,
		// textContent or textEncoding values is present; any other resource gets an empty result.
		if (detectedMime != null && detectedMime.contains("pdf")
				&& (resourceVersion.getQualifierValue(
						"baseline",
						"textTitle") != null
						||
				resourceVersion.getQualifierValue(
						"baseline",
						"textContent") != null
						||
				resourceVersion.getQualifierValue(
						"baseline",
						"textEncoding") != null)) {
			if (resourceVersion.isContentInHBase()) {
				resourceVersion
						.removeQualifierValue("content", "content");
			} else {
				// content stored as a file on Hadoop
				Path contentPath = new Path(
						resourceVersion.getContentPath());
				try {
					// A non-recursive delete of the single content file; an I/O failure ends the
					// call as an ExtractionException.
					this.fs.delete(contentPath, false);
				} catch (IOException e) {
					throw new ExtractionException("Could not delete content", e);
				}
			}
			er.addFeature(new Feature(DELETED_FEATURE, 1L));
		}
		return er;
	}

	@Override
	protected void createOutputSchema() {
		addFeatureToOutputSchema(DELETED_FEATURE, Long.class.getName());
	}
}
