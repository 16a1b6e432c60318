package net.alribex.extraction.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.alribex.commons.searching.BooleanQuery;
import net.alribex.commons.searching.QueryStringQuery;
import net.alribex.commons.searching.SearchOption;
import net.alribex.commons.searching.TermQuery;
import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.searching.Response;
import net.alribex.ftindex.searching.Searcher;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Version;
import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.hbase.impl.StringArrayWritable;
import net.alribex.utils.HostNameReverser;
import net.alribex.utils.url.Canonicalizer;

/**
 * A feature iterator that iterates through all the R/W api.
 * GOAL: Pass the list of articles associated to this URL.
 */


public class AllPagesFeatureIterator {

    private Logger LOG = Logger.getLogger(AllPagesFeatureIterator.class.getName());
    private final ResourceColl collection;
    private final Canonicalizer canonicalizer;
    private final Searcher searcher;

    /**
     * Caps both the default page size and the number of pages gathered in one call.
     */
    public static final int MAX_ROWS = 10000; // Upper bound on the number of pages returned

    /**
     * Values of each row follow this order: articles, comments, pageKeywords, entities, domains.
     * The put in getFeaturesOfPagesLinkedTo must keep the same order.
     */
    public static final KeyInfoList.Factory MY_LIST_FACTORY
            = KeyInfoList.Factory
            .newInstance()
            .addField("articles", StringArrayWritable.class)
            .addField("comments", StringArrayWritable.class)
            .addField("pageKeywords", KeyInfoList.class)
            .addField("entities", KeyInfoList.class)
            .addField("domains", KeyInfoList.class);

    private static final String BASELINE_FAMILY = "baseline";

    /**
     * The field's name used to save the originator of a web page in the indexation service
     */
    private static final String REAL_ORIGINATOR = "real_originator";

    /**
     * The ID field used to identify a URL in the indexation service
     */
    private static final String URLSTORE_ID = "urlstore_id";

    /**
     * The field holding the feed links of a page in the indexation service,
     * queried when no page matches the originator
     */
    private static final String FEEDLINKS_INDEXED = "feedLinks";

    public AllPagesFeatureIterator(ResourceColl collection, Searcher searcher) {
        this.collection = collection;
        this.canonicalizer = new Canonicalizer(Canonicalizer.DEFAULT_RULES);
        this.searcher = searcher;
        // The row schema is registered once per iterator, so the baseline qualifiers are decoded
        // as the listed types when rows are read.
        registerSchema();
    }

    public AllPagesFeatureIterator(ResourceColl collection, Canonicalizer canonicalizer
            , Searcher searcher) {
        this.collection = collection;
        this.canonicalizer = canonicalizer;
        this.searcher = searcher;
        registerSchema();
    }

    /**
     * Ensures a proper projection of features.
     */
    private void registerSchema() {
        RowSchema sourcedbSchema = new RowSchema();
        sourcedbSchema.addQualifier("articles", BASELINE_FAMILY, StringArrayWritable.class);
        sourcedbSchema.addQualifier("comments", BASELINE_FAMILY, StringArrayWritable.class);
        sourcedbSchema.addQualifier("pageKeywords", BASELINE_FAMILY, KeyInfoList.class);
        sourcedbSchema.addQualifier("entities", BASELINE_FAMILY, KeyInfoList.class);
        sourcedbSchema.addQualifier("domains", BASELINE_FAMILY, KeyInfoList.class);
        collection.registerRowSchema(sourcedbSchema);
    }

    /**
     * Gets the articles, comments, keywords, entities and domains of the pages linked to a feed.
     *
     * @param feedUrl
     * @return
     * @throws java.lang.Exception
     */
    public KeyInfoList getFeaturesOfPagesLinkedTo(String feedUrl) throws Exception {
        // Starts at page 0 and asks for MAX_ROWS rows.
        return getFeaturesOfPagesLinkedTo(feedUrl, 0, MAX_ROWS);
    }

    /**
     * Gets the articles, comments, keywords, entities and domains of the pages linked to a feed.
     *
     * @param feedUrl
     * @param page
     * @param rows
     * @return
     * @throws Exception
     */
    public KeyInfoList getFeaturesOfPagesLinkedTo(String feedUrl, int page, int rows) throws Exception {


        // The timestamp-descending sort option is built here but never added to sorts, so the list
        // passed to setSorts is empty.
        List<SearchOption.SortOption> sorts = new ArrayList<SearchOption.SortOption>();
        SearchOption.SortOption sortOption = new SearchOption.SortOption();
        sortOption.setSortField("timestamp");
        sortOption.setSortOrder("DESC");

        // Now construct the SEARCH QUERY
        SearchOption option = new SearchOption();
        // Asks for the stored url and timestamp fields, which the loop below reads from each hit.
        option.setPageToFetch(page);
        option.setRowsToFetch(rows);
        option.setIncrementalScan(true);
        option.setFields("url", "timestamp");
        option.setSorts(sorts);

        // Type 1 Query:
        QueryStringQuery realOriginatorQuery = new QueryStringQuery(REAL_ORIGINATOR, "\"" + feedUrl + "\"");
        // Both clauses must match: the originator must equal the feed URL as a quoted phrase, and
        // the urlstore_id term must be "links".
        TermQuery urlStoreQueryQuery = new TermQuery(URLSTORE_ID, "links");

        BooleanQuery query = new BooleanQuery();
        query.add(realOriginatorQuery, BooleanQuery.Occur.MUST);
        query.add(urlStoreQueryQuery, BooleanQuery.Occur.MUST);

        Response response = searcher.search(query, option);

        // If no results, query by the feed links field
        if (response.getHitNum() == 0) {
            // Second query, used only when the first one finds nothing. It looks for the feed URL
            // as a phrase in the feed links field, with the same paging options.
            QueryStringQuery feedLinksQuery = new QueryStringQuery(FEEDLINKS_INDEXED, "\"" + feedUrl + "\"");
            response = searcher.search(feedLinksQuery, option);
        }

        KeyInfoList list = MY_LIST_FACTORY.create();
        for (FTDocument doc : response) {

            String url = doc.getFieldValue("url").toString();
            // The timestamp chooses the stored row version, so the page read is the one that was
            // indexed, not the latest one.
            Long timestamp = (Long) doc.getFieldValue("timestamp");

            // The URL is canonicalized before its host name is reversed, because rows are keyed by
            // the reversed canonical URL.
            url = canonicalizer.canonicalize(url);

            String pageUrl = HostNameReverser.reverse(url);
            try {
                Resource res = collection.getRow(pageUrl, new Version(timestamp));
                ResourceVersion rv = res.getRowVersion(new Version(timestamp), ResourceVersion.class);
                StringArrayWritable articles = rv.getQualifierValue(BASELINE_FAMILY, "articles");
                StringArrayWritable comments = rv.getQualifierValue(BASELINE_FAMILY, "comments");
                KeyInfoList keywords = rv.getQualifierValue(BASELINE_FAMILY, "pageKeywords");
                KeyInfoList entities = rv.getQualifierValue(BASELINE_FAMILY, "entities");
                KeyInfoList domains = rv.getQualifierValue(BASELINE_FAMILY, "domains");

                // WITH CONTENT
                list.put(pageUrl, new Object[]{articles, comments, keywords, entities, domains});

            } catch (Exception e) {
                // A page that cannot be read is logged and skipped. The loop then goes on with the
                // other pages.
                LOG.warning("Exception trying to access row  : " + e.getMessage());
            }
            // Stops once the list holds MAX_ROWS entries: at size 9999 the check is 10000 > 10000
            // and the loop goes on, while at size 10000 it breaks. Whatever the rows argument is,
            // at most MAX_ROWS pages come back.
            if (list.size() + 1 > MAX_ROWS) {
                break;
            }
        } // End of all docs

        return list;

    }


}
