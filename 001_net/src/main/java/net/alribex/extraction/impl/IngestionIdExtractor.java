/*
 * Tags every resource with the ingestion name read once from the Hadoop configuration in the
 * constructor; extract ignores the resource and returns that same value each time.
 */
package net.alribex.extraction.impl;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;

public class IngestionIdExtractor extends Extractor{

	public static final String INGESTION_ID_FEATURE ="ingestionId";
	private String ingestionId = null;
	
	
	
	public IngestionIdExtractor(String name, Configuration config) {
		super(name, config);
		this.ingestionId = ResourceColl.getIngestionNameFromConfiguration(config);
	}

	@Override
	public ExtractionResult extract(
			ResourceVersion resourceVersion)
			throws ExtractionException {
		
		ExtractionResult er =  new ExtractionResult(getOutputSchema());
		er.addFeature(new Feature(INGESTION_ID_FEATURE,ingestionId));
		return er;
	}

	@Override
	protected void createOutputSchema() {
		addFeatureToOutputSchema(INGESTION_ID_FEATURE,String.class.getName());
	}

	@Override
	public boolean withTimeOut() {
		// Answers false, unlike the HTML extractors, since extract does no I/O on the resource.
		return false;
	}

}
