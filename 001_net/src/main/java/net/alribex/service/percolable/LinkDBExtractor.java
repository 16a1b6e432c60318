/*
 * For each crawled resource, registers either a terminus page or a redirect pair in a link
 * database reached through the percolable REST client, and emits a timestamp feature when the
 * service reports success. It reads meta:statusCode and webgraph:outlinks from the resource. The
 * constructor only reads the configuration keys; the canonicalizer and client are built in
 * checkExtractorAvailability, so that check must succeed before extract runs. destroy then
 * requests a non-blocking link refresh and closes the client.
 */
package net.alribex.service.percolable;

import java.net.URISyntaxException;
import java.util.Arrays;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.impl.StringArrayWritable;
import net.alribex.utils.url.Canonicalizer;
import net.alribex.utils.url.Rules;

import org.apache.hadoop.conf.Configuration;

public class LinkDBExtractor extends Extractor {

	/**
	 * Name of the only output feature; its value is the time in milliseconds at which the service
	 * accepted the registration.
	 */
	public static final String LINK_DB_UPDATED = "linkDBUpdated";

	private final String clusterName;
	private final String collectionName;
	private final String restApiRootUri;
	private final String canonicalizationRules;

	/**
	 * Both stay null until checkExtractorAvailability reaches them, and extract uses them without
	 * a null check.
	 */
	private PercolableServiceClient client;
	private Canonicalizer canonicalizer;

	public LinkDBExtractor(String name, Configuration config) {
		super(name, config);
		restApiRootUri = config
				.get("net.alribex.service.restApiRootUri");
		clusterName = config.get("net.alribex.service.clusterName");
		collectionName = config
				.get("net.alribex.service.collectionName");
		canonicalizationRules = config
				.get("net.alribex.service.urlCanonicalizationRules");
	}

	@Override
	protected void createInputSchema() {
		addFeatureToInputSchema("meta", "statusCode", String.class);
		addFeatureToInputSchema("webgraph", "outlinks",
				StringArrayWritable.class);
	}

	@Override
	protected void createOutputSchema() {
		addFeatureToOutputSchema(LINK_DB_UPDATED, Long.class.getName());
	}

	@Override
	public boolean checkExtractorAvailability() {
		boolean available = super.checkExtractorAvailability();
		if(!available) {
			return false;
		}
		
		// validate parameters
		log.info("net.alribex.service.restApiRootUri: " + restApiRootUri);
		log.info("net.alribex.service.clusterName: " + clusterName);
		log.info("net.alribex.service.collectionName: " + collectionName);
		log.info("net.alribex.service.urlCanonicalizationRules: " + canonicalizationRules);
		if (clusterName == null || collectionName == null
				|| restApiRootUri == null || canonicalizationRules == null) {
			log.error("One or more required parameters are not defined in the job configuration");
			return false;
		}
		
		// Rule names may be separated by commas, whitespace or both; trimming first stops a
		// leading space from producing an empty first token, so " a, b c" becomes [a, b, c].
		int rules = Rules.fromNamesToBitmap(Arrays.asList(canonicalizationRules.trim().split("[,\\s]+")));
		canonicalizer = new Canonicalizer(rules);
		
		// init client
		client = new PercolableServiceClient();
		try {
			client.setRestApiRootUri(restApiRootUri);
		} catch (URISyntaxException ex) {
			log.error("Failed to initialize REST client", ex);
			return false;
		}
		
		// check server is UP
		available = client.ping();
		if (!available) {
			log.error("REST service is not available");
			return false;
		}
		return true;
	}

	@Override
	public void destroy() {
		if (client != null) {
			log.info("Close link DB client");
			// Asks for a link refresh with synchronous=false before closing, so shutdown does not
			// wait for the refresh to finish; the returned success flag is ignored.
			client.refreshLinks(clusterName, collectionName, false);
			client.close();
			client = null;
		}
		super.destroy();
	}

	@Override
	public ExtractionResult extract(ResourceVersion resourceVersion)
			throws ExtractionException {

		String url = resourceVersion.getKey();
		String statusCode = resourceVersion.getQualifierValue("meta",
				"statusCode");

		boolean updated = false;
		// A qualifying status registers the canonicalized URL as a terminus page, and a redirect
		// status registers a pair. Any other status leaves updated false and yields a result with
		// no features.
		if (ResourceVersion.isQualifyingStatusCode(statusCode)) {
			url = canonicalizer.canonicalize(url);
			updated = client.registerTerminusPage(clusterName, collectionName,
					url);
		} else if (ResourceVersion.isStatusCodeOfRedirection(statusCode)) {
			StringArrayWritable outlinks = (StringArrayWritable) resourceVersion
					.getQualifierValue("webgraph", "outlinks");
			// A redirect without outlinks cannot name its target, so it is only logged; an empty
			// array is handled the same way as a missing one.
			if (outlinks != null && outlinks.get() != null
					&& outlinks.get().length != 0) {
				url = canonicalizer.canonicalize(url);
				// the first outlink of a redirection is its target
				String redirectURl = outlinks.toStrings()[0];
				redirectURl = canonicalizer.canonicalize(redirectURl);
				updated = client.registerRedirects(clusterName, collectionName,
						url, redirectURl);
			} else {
				log.warn("No outlinks: " + url);
			}
		}

		// The result is built from the output schema even when nothing was registered, so extract
		// never returns null.
		ExtractionResult result = new ExtractionResult(getOutputSchema());
		if (updated) {
			result.addFeature(new Feature(LINK_DB_UPDATED, System
					.currentTimeMillis()));
		}
		return result;
	}

}
