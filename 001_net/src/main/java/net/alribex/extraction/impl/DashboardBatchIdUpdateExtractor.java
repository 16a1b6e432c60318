/*
 * Reports crawled seed URLs and their batch id to a dashboard REST service and adds no features of
 * its own. The constructor points a shared IngestionServiceClient at the configured API root.
 * extract reads batch and origin metadata, treats a resource as a seed only when it has neither an
 * originator nor a real originator, and sends one addBatchInfo call per seed. destroy closes the
 * client after the base class teardown.
 */
package net.alribex.extraction.impl;

import java.net.URISyntaxException;

import javax.ws.rs.WebApplicationException;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.ResourceVersion;
import net.alribex.service.ingestion.IngestionServiceClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class DashboardBatchIdUpdateExtractor extends Extractor {

	String dashboardUrl;
	IngestionServiceClient isc = new IngestionServiceClient();
	public final static Log LOG = LogFactory.getLog(DashboardBatchIdUpdateExtractor.class);
	
	public DashboardBatchIdUpdateExtractor(String configurationURI,
			Configuration conf) {
		super(configurationURI, conf);
		// A missing setting gives an empty root URI. A URISyntaxException from a malformed value
		// is only logged, so construction still succeeds.
		dashboardUrl = conf.get("net.alribex.service.restApiRootUri", "");
		try {
			isc.setRestApiRootUri(dashboardUrl);
			LOG.info("Dashboard reported initialized: " + dashboardUrl);
		} catch (URISyntaxException ex) {
			LOG.error(ex.getLocalizedMessage());
		}
	}
		
	@Override
	public void destroy() {
		super.destroy();
		isc.close();
	}

	@Override
	public ExtractionResult extract(ResourceVersion resourceVersion) throws ExtractionException {

		ExtractionResult result = new ExtractionResult(this.getOutputSchema());

		// get metadata required to report crawled seed on dashboard
		String batchId = resourceVersion.getQualifierValue("meta", "batchId");
		String originator = resourceVersion.getQualifierValue("meta", "originator");
		String realOriginator = resourceVersion.getQualifierValue("meta", "real_originator");
		String nUrl = resourceVersion.getQualifierValue("meta", "url");
		
		// do update seed on dashboard for seeds only, ie. non-discovery
		if ((realOriginator == null || realOriginator.isEmpty()) &&
			(originator == null || originator.isEmpty()) ) {
			// A non-empty originator or real_originator marks a discovered URL, which is skipped.
			// Seeds are counted in foundSeeds whether or not the report below succeeds.
			addToHadoopCounter("foundSeeds", 1L);
			// report the stored url, falling back to the row key
			String reportUrl = (nUrl == null || nUrl.isEmpty()) ? resourceVersion.getKey() : nUrl;
			String ingestionId = resourceVersion.getIngestionId();
			String storeId = resourceVersion.getQualifierValue("meta","urlstore_id");
			String crawlId = resourceVersion.getQualifierValue("meta","crawlId");
			// crawlDate comes from the stored version timestamp, while ingestionDate is the
			// wall-clock time of this call.
			long crawlDate = resourceVersion.getVersion().getTimestamp();
			long ingestionDate = System.currentTimeMillis();
			boolean addBatchOK = false;
			// A WebApplicationException is logged and leaves addBatchOK false, so it is handled
			// like a false return: the failure is logged with context and counted in
			// failedReportedSeeds.
			try{				
				addBatchOK = isc.addBatchInfo(ingestionId,crawlId,storeId, batchId, reportUrl, crawlDate, ingestionDate);
			} catch (WebApplicationException ex) {
				LOG.error(ex.getLocalizedMessage());
			}
			if (!addBatchOK) {
				LOG.error("Report of seed url and batch to dashboard failed.");
				LOG.error("seed: " + reportUrl);
				LOG.error("batchId: " + batchId);
				LOG.error("dashboardUrl: " + dashboardUrl);
				addToHadoopCounter("failedReportedSeeds", 1L);				
			}else{
				LOG.info("batch id reported: " + batchId);
			}
		}

		// The output schema is empty, so the returned result carries no features.
		return result;

	}

	@Override
	protected void createInputSchema() {
		// The base input schema is kept, and the four meta qualifiers read in extract are added to
		// it.
		super.createInputSchema();
		addFeatureToInputSchema("meta", "batchId", String.class);
		addFeatureToInputSchema("meta", "originator", String.class);
		addFeatureToInputSchema("meta", "real_originator", String.class);
		addFeatureToInputSchema("meta", "url", String.class);
	}

	@Override
	protected void createOutputSchema() {
	}

	@Override
	public boolean withTimeOut() {
		return false;
	}

}
