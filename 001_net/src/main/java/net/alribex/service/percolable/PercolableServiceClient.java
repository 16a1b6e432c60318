/*
 * Implements the percolable service over REST by expanding URI templates and passing each call to
 * the JSON and JAXB helpers of AbstractRestJAXBClient. Placeholder values are passed by position,
 * in the order the template names them, followed by query parameters and an optional body. Calls
 * answered with a SimpleResponse are reduced to a boolean through SimpleResponse.isOK, while
 * lookup calls return the decoded object or null. LinkDBExtractor sets the root URI and pings the
 * service before it uses the link calls.
 */
package net.alribex.service.percolable;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.JAXBContext;

import net.alribex.commons.searching.SearchOption;
import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.api.SimpleResponse;
import net.alribex.service.percolable.api.ExpandedKeywords;
import net.alribex.service.percolable.api.Mention;
import net.alribex.service.percolable.api.Mentions;
import net.alribex.service.percolable.api.SearchOnTopicResult;
import net.alribex.service.percolable.api.UrlScores;
import net.alribex.service.percolable.api.Urls;
import net.alribex.service.sourcedb.api.SourceInformation;

import org.apache.commons.lang.StringUtils;

public class PercolableServiceClient extends AbstractRestJAXBClient implements
		PercolableService {

	public static final String BASE_URI = "/percolable";
	public static final String COLLECTION_URI = "/{clusterName}/{collectionName}";
	/**
	 * Templates nest by concatenation. REFRESH_LINKS_URI expands to
	 * /{clusterName}/{collectionName}/{campaignId}/links/_refresh and needs three values in that
	 * order, while FEEDS_URL and FEED_URL have no campaign segment.
	 */
	public static final String CAMPAIGN_URI = COLLECTION_URI
			+ "/{campaignId}";
	public static final String ONTOPIC_URI = CAMPAIGN_URI
			+ "/onTopicTweeples";
	public static final String EXPANDED_KEYWORDS_URI = CAMPAIGN_URI
			+ "/expandedKeywords";
	public static final String PAGES_URI = CAMPAIGN_URI + "/pages";
	public static final String SCORES_URI = CAMPAIGN_URI + "/scores";
	public static final String LINKS_URI = CAMPAIGN_URI + "/links";
	public static final String REFRESH_LINKS_URI = LINKS_URI + "/_refresh";
	public static final String FEEDS_URL = COLLECTION_URI + "/feeds";
	public static final String FEED_URL = COLLECTION_URI + "/feeds/{feedUrl}";

	/**
	 * Lists each type this client binds through JAXB; a class missing from this list cannot be
	 * marshalled or unmarshalled through this context.
	 */
	public static final JAXBContext JAXB_CONTEXT = USE(ExpandedKeywords.class,
			SearchOnTopicResult.class, Mention.class, Mentions.class,
			Urls.class, UrlScores.class, SimpleResponse.class);

	@Override
	protected JAXBContext getJAXBContext() {
		return JAXB_CONTEXT;
	}

	@Override
	protected String baseUri() {
		return BASE_URI;
	}

	@Override
	public List<ExpandedKeywords.TermWeight> expandKeywords(String clusterName,
			String collectionName, String campaignId,
			Collection<String> keywords, Long from, Long to,
			Integer numSampleDocuments, Integer maxTerms, Double cutoffScore) {
		// Unwraps the returned term list; a null response becomes a null list, not an empty one.
		ExpandedKeywords expanded = doGetJson(ExpandedKeywords.class,
				EXPANDED_KEYWORDS_URI, clusterName, collectionName, campaignId,
				query("keyword", keywords), query("from", from),
				query("to", to), query("numSamples", numSampleDocuments),
				query("maxTerms", maxTerms), query("cutoff", cutoffScore));
		return expanded != null ? expanded.getExpandedKeywords() : null;
	}

	@Override
	public SearchOnTopicResult searchPagesOnTopic(String clusterName,
			String collectionName, String campaignId,
			Collection<String> keywords, Integer rowsToFetch,
			Integer pageToFecth, Collection<String> fields,
			List<SearchOption.SortOption> orderBy, Long from, Long to, String clusterNameForSampling, String collectionNameForSampling, String campaignIdForSampling, String scoringFunctionName, boolean debug) {
		// Packs the sampling source into one space-separated value: cluster c1, collection col and
		// no campaign give "c1 col _all". If either the cluster or the collection is null, the
		// value is null.
		String sampleSource = (clusterNameForSampling != null && collectionNameForSampling != null) ? (clusterNameForSampling + " " + collectionNameForSampling + " " + (campaignIdForSampling != null ? campaignIdForSampling : ALL_CAMPAIGNS)) : null;
		return doGetJson(SearchOnTopicResult.class, PAGES_URI, clusterName,
				collectionName, campaignId, query("keyword", keywords),
				query("rowsToFetch", rowsToFetch),
				query("pageToFetch", pageToFecth), query("field", fields),
				query("orderBy", orderBy), query("from", from),
				query("to", to), query("sampleSource", sampleSource), query("scoring", scoringFunctionName), query("debug", debug));
	}

	@Override
	public List<UrlScores.UrlWithScore> getUrlScores(String clusterName,
			String collectionName, String campaignId,
			Collection<String> keywords, Long from, Long to, String clusterNameForSampling, String collectionNameForSampling, String campaignIdForSampling, List<String> urls) {
		String sampleSource = (clusterNameForSampling != null && collectionNameForSampling != null) ? (clusterNameForSampling + " " + collectionNameForSampling + " " + (campaignIdForSampling != null ? campaignIdForSampling : ALL_CAMPAIGNS)) : null;
		// The URLs to score travel as a JSON body wrapped in Urls, while the keyword and time
		// filters stay in the query string.
		UrlScores urlScores = doPostJsonAndGetJson(new Urls(urls),
				UrlScores.class, SCORES_URI, clusterName, collectionName,
				campaignId, query("keyword", keywords), query("from", from),
				query("to", to), query("sampleSource", sampleSource));
		return (urlScores != null && urlScores.getScores() != null) ? urlScores
				.getScores() : null;
	}

	@Override
	public boolean crawlPages(String clusterName, String collectionName,
			String campaignId, List<Mention> mentions) {
		// Sends the mentions as the plain-text form built by serializeMentions, not as JSON.
		SimpleResponse res = doPostAndGetJson(SimpleResponse.class,
				PAGES_URI, clusterName, collectionName, campaignId,
				body(serializeMentions(mentions)));
		return SimpleResponse.isOK(res);
	}
	
	/**
	 * Uses the same endpoint as crawlPages but posts the mentions as a JSON Mentions object; this
	 * method is package-private and not part of the interface.
	 */
	boolean crawlPages2(String clusterName, String collectionName,
			String campaignId, List<Mention> mentions) {
		SimpleResponse res = doPostJsonAndGetJson(new Mentions(mentions),
				SimpleResponse.class, PAGES_URI, clusterName,
				collectionName, campaignId);
		return SimpleResponse.isOK(res);
	}
	
	@Override
	public boolean refreshLinks(String clusterName, String collectionName, Boolean synchronous) {
		// The campaign segment is fixed to _all for every link call, and the sync query parameter
		// carries the synchronous flag.
		SimpleResponse res = doPostAndGetJson(    SimpleResponse.class,
				REFRESH_LINKS_URI, clusterName,collectionName,"_all", 
				query("sync", synchronous));
		return SimpleResponse.isOK(res);		
	}

	@Override
	public boolean registerRedirects(String clusterName, String collectionName, String sourceUri, String destinationUri){
		// Shares LINKS_URI with registerTerminusPage; the two calls differ only in the body, which
		// here is the source and destination joined by one space.
		SimpleResponse res = doPostAndGetJson(    SimpleResponse.class,
				LINKS_URI, clusterName,collectionName, "_all", 
				body(sourceUri + " " + destinationUri));
		return SimpleResponse.isOK(res);
	}

	@Override
	public boolean registerTerminusPage(String clusterName, String collectionName, String uri){
		SimpleResponse res = doPostAndGetJson(    SimpleResponse.class,
				LINKS_URI, clusterName,collectionName, "_all", 
				body(uri));
		return SimpleResponse.isOK(res);
	}

	@Override
	public boolean crawlFeeds(String clusterName, String collectionName,
			List<String> feedsUrl, Boolean forceCrawl) {
		// Feed URLs are joined one per line, so [a, b] becomes a, then a newline, then b;
		// forceCrawl goes in the query string.
		SimpleResponse res = doPostAndGetJson(SimpleResponse.class,
				FEEDS_URL, clusterName, collectionName,
				query("forceCrawl", forceCrawl), body(StringUtils.join(feedsUrl, "\n")));
		return SimpleResponse.isOK(res);
	}

	@Override
	public SourceInformation getFeed(String clusterName, String collectionName,
			String feedUrl, Integer itemsNumber, Integer offset) {
		// The feed URL is passed through urlEncodeValue before it fills the {feedUrl} path
		// segment.
		return doGetJson(SourceInformation.class,
				FEED_URL, clusterName, collectionName, urlEncodeValue(feedUrl),
				query("itemsNumber", itemsNumber), query("offset", offset));
	}

	/**
	 * Writes one line per mention: each of its tweeples followed by a space, then the URL.
	 * Tweeples a and b with URL u give "a b u" and a newline. A mention with no tweeples gives
	 * just its URL line, and an empty list gives an empty string.
	 */
	private String serializeMentions(List<Mention> mentions) {
		StringBuilder buf = new StringBuilder();
		for (Mention mention : mentions) {
			for (String tweeple : mention.getTweeples()) {
				buf.append(tweeple);
				buf.append(" ");
			}
			buf.append(mention.getUrl());
			buf.append("\n");
		}
		return buf.toString();
	}

}
