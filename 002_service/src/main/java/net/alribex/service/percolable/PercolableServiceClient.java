/*
 * Turns each PercolableService call into an HTTP request under the /percolable base, built from
 * the path templates below. Collection paths take cluster and collection names, campaign paths add
 * a campaign id, and the positional arguments after a template fill its placeholders in order,
 * followed by query and body parts. Typed replies are read through the JAXB context declared here,
 * while page search reads raw JSON text and converts it separately. The write calls reduce the
 * server's reply to a boolean through SimpleResponce.isOK.
 */
package net.alribex.service.percolable;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.JAXBContext;

import net.alribex.commons.searching.AdaptedResponse;
import net.alribex.commons.searching.ResultResponse;
import net.alribex.commons.searching.SearchOption;
import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.api.SimpleResponce;
import net.alribex.service.gatekeeper.api.OnTopicInput;
import net.alribex.service.gatekeeper.api.OnTopicOutput;
import net.alribex.service.percolable.api.ExpandedKeywords;

import org.apache.commons.lang.StringUtils;

public class PercolableServiceClient extends AbstractRestJAXBClient implements
        PercolableService {

    public static final String BASE_URI = "/percolable";

    public static final String COLLECTION_URI = "/{clusterName}/{collectionName}";

    public static final String CAMPAIGN_URI = COLLECTION_URI + "/{campaignId}";

    public static final String ONTOPIC_URI = CAMPAIGN_URI + "/onTopicTweeples";
    public static final String EXPANDED_KEYWORDS_URI = CAMPAIGN_URI + "/expandedKeywords";
    public static final String PAGES_URI = CAMPAIGN_URI + "/pages";
    public static final String LINKS_URI = CAMPAIGN_URI + "/links";
    /**
     * Each template nests the previous one, so this expands to
     * /{clusterName}/{collectionName}/{campaignId}/links/_refresh below the base.
     */
    public static final String REFRESH_LINKS_URI = LINKS_URI + "/_refresh";

    public static final String FEEDS_URL = COLLECTION_URI + "/feeds";

    /**
     * Types bound through JAXB for this client's requests and replies; getJAXBContext hands this
     * context to the base class.
     */
    public static final JAXBContext JAXB_CONTEXT= USE(OnTopicInput.class, OnTopicOutput.class, ExpandedKeywords.class, AdaptedResponse.class, ResultResponse.class, SimpleResponce.class);

    @Override
    protected JAXBContext getJAXBContext() {
        return JAXB_CONTEXT;
    }

    @Override
    protected String baseUri() {
        return BASE_URI;
    }

    @Override
    public OnTopicOutput computeOnTopic(String clusterName, String collectionName,
                                        String campaignId, OnTopicInput input) {

        return doPostJsonAndGetJson(input, OnTopicOutput.class, ONTOPIC_URI, clusterName, collectionName, campaignId);
    }

    @Override
    public List<ExpandedKeywords.TermWeight> expandKeywords(String clusterName, String collectionName, String campaignId, Collection<String> keywords) {
        // The keyword collection goes out as the keyword query parameter; a null reply yields null
        // rather than an empty list.
        ExpandedKeywords expanded = doGetJson(ExpandedKeywords.class, EXPANDED_KEYWORDS_URI, clusterName, collectionName, campaignId, query("keyword", keywords));
        return expanded!=null ? expanded.getExpandedKeywords() : null;
    }

    @Override
    public AdaptedResponse searchPagesOnTopic(
                                                   String clusterName, String collectionName, String campaignId,
                                                   Collection<String> keywords, 
                                                   Integer rowsToFetch, Integer pageToFetch,
                                                   Collection<String> fields, List<SearchOption.SortOption> orderBy) {
        // read with Jackson, as the lookup client reads its hits: JAXB binds no map of field values
        final String res = doGetJson(String.class, 
        		PAGES_URI, clusterName, collectionName, campaignId, 
        		query("keyword", keywords), 
        		query("rowsToFetch", rowsToFetch), query("pageToFetch", pageToFetch),
                query("field", fields), query("orderBy", orderBy));

        // A null reply gives null; otherwise the JSON text is converted into AdaptedResponse.
        return res != null ? convertFromJson(res, AdaptedResponse.class) : null;
    }

    @Override
    public boolean crawlPages(String clusterName, String collectionName, String campaignId, List<String> pageUrls) {
        // Page URLs travel as a plain-text body with one URL per line, so ["p1", "p2"] becomes
        // "p1\np2"; an empty list sends an empty body.
        final SimpleResponce res = doPostAndGetJson(SimpleResponce.class,
                PAGES_URI, clusterName, collectionName, campaignId, body(StringUtils.join(pageUrls, "\n"))
                );
        return SimpleResponce.isOK(res);
    }

    @Override
    public boolean crawlFeeds(String clusterName, String collectionName, List<String> feedUrls, Boolean forceCrawl) {
        // Works like crawlPages but on the collection-level feeds path, with forceCrawl added as a
        // query parameter.
        final SimpleResponce res = doPostAndGetJson(SimpleResponce.class,
                FEEDS_URL, clusterName, collectionName, query("forceCrawl", forceCrawl), body(StringUtils.join(feedUrls, "\n"))
                );
        return SimpleResponce.isOK(res);
    }

	@Override
	public boolean refreshLinks(String clusterName, String collectionName, Boolean synchronous) {
		// The campaign segment is the literal "_all", the same value as ALL_CAMPAIGNS, since link
		// refresh takes no campaign id; the sync parameter carries the synchronous flag.
		SimpleResponce res = doPostAndGetJson(    SimpleResponce.class,
				REFRESH_LINKS_URI, clusterName,collectionName,"_all", 
				query("sync", synchronous));
		return SimpleResponce.isOK(res);		
	}

	@Override
	public boolean registerRedirects(String clusterName, String collectionName, String sourceUri, String destinationUri){
		// Source and destination share one body separated by a single space, so "a" and "b" are
		// sent as "a b".
		SimpleResponce res = doPostAndGetJson(    SimpleResponce.class,
				LINKS_URI, clusterName,collectionName, "_all", 
				body(sourceUri + " " + destinationUri));
		return SimpleResponce.isOK(res);
	}

	@Override
	public boolean registerTerminusPage(String clusterName, String collectionName, String uri){
		// Posts to the same links path as registerRedirects, but the body holds a single URI with
		// no second part.
		SimpleResponce res = doPostAndGetJson(    SimpleResponce.class,
				LINKS_URI, clusterName,collectionName, "_all", 
				body(uri));
		return SimpleResponce.isOK(res);
	}

}
