/*
 * Prints the meta:urlstore_id value of each resource to standard output and returns an empty
 * result, since the output schema declares no features; the input schema override below makes the
 * extractor read that single column.
 */
package net.alribex.extraction.impl;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;

public class UrlStoreFromWarcDisplayer extends Extractor {

	public UrlStoreFromWarcDisplayer(String name,
			Configuration configuration) {
		super(name, configuration);
	}

	@Override
	public ExtractionResult extract(ResourceVersion resourceVersion) throws ExtractionException {
		Object qualifierValue = resourceVersion.getQualifierValue("meta", "urlstore_id");
		System.out.println("urlstore_id: "+qualifierValue);
		return new ExtractionResult(getOutputSchema());
	}
	
	@Override
	protected void addFeatureToInputSchema(String family, String qualifier,
		Class<?> type) {
	    // The given family, qualifier and type are ignored, so every call registers
	    // meta:urlstore_id instead.
	    super.addFeatureToInputSchema("meta", "urlstore_id", String.class);
	}

	@Override
	protected void createOutputSchema() {}

}
