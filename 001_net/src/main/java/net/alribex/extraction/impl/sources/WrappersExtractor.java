/*
 * Turns one stored feed resource into features that describe its source and registers them with a
 * remote sources service. extract checks the detected mime type, parses the raw bytes into a
 * syndication feed, and hands the items to a wrapper-candidate builder that samples item pages
 * through the shared fetcher. From that builder it takes a fingerprint and a keyword list, then
 * induces article and comment XPath wrappers with induceXPathQuery. Results go both into the
 * returned ExtractionResult and to the service client. Parameters are read lazily by init on the
 * first extract call, and destroy releases the fetcher and client.
 */
package net.alribex.extraction.impl.sources;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;

import java.io.ByteArrayInputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.alribex.IMConfiguration;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.forest.technique.GlobalChannelAnalysis;
import net.alribex.forest.technique.SignificantNodeElements;
import net.alribex.forest.technique.SimpleWrapperElement;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.io.http.AsyncHttpFetcher;
import net.alribex.service.APICredentials;
import net.alribex.service.sources.SourcesServiceClient;
import net.alribex.textmining.nlp.TermsProcessing;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This plug-in provides, for a given source ( feed channel url with an input
 * bag of items) a set of features (string values) describing the source, that
 * the caller of the feature (e.g. fetcher) can use to determine if this is
 * interesting content. The mandatory features ( in the output schema) are:
 * <ul>
 * <li><b>fingerprint:</b> unique id, i.e. assertion (with wild characters) that
 * may hold for this unknown source</li>
 * <li><b>sourceKeywords:</b> set of distinct keywords</li>
 * </ul>
 * 
 * In addition to that, a set of optional features (string values) may be
 * computed:
 * <ul>
 * <li><b>wrapper:</b> XPath Query that may hold for content pages, i.e.
 * as it is included in this ActiveSource feed</li>
 * <li><b>commentWrapper:</b> XPath Query that may hold for comments in content
 * pages, i.e. as it is included in this ActiveSource feed</li>
 * </ul>
 * 
 * 
 */
public class WrappersExtractor extends Extractor
{

    /**
     * Output feature names; the same strings are used as feature keys when values are pushed to
     * the sources service.
     */
    public static final String FINGERPRINT_FEATURE = "fingerprint";
    public static final String LANGUAGE_FEATURE = "sourceLanguage";
    public static final String KEYWORDS_FEATURE = "sourceKeywords";

    /**
     * Parameter names read in init; each value is parsed as a decimal integer string.
     */
    public static final String MAX_KEYWORDS = "maxNbOfKeywords";
    public static final String MAX_KEYWORDS_PER_SOURCE = "maxNbOfKeywordsPerSource";

    public static final String MAX_ITEMS = "maxNbOfItems";
    /**
     * Fallback used for every one of the three limits whose parameter is absent.
     */
    private static final short DEFAULT_MAX = 10;

    /**
     * Upper and lower bounds on sampled item pages, passed unchanged to prepareObjectsInPages.
     */
    protected static final int MAX_NB_SAMPLE_PAGES = 10;
    protected static final int MIN_NB_SAMPLE_PAGES = 2;


    /**
     * Static, so all instances share these limits and the value set by the most recent init wins.
     */
    private static int maxKeywdsPerSource;
    private static int maxKeywds;
    private static int maxItems;
    private String collection;

    private String clusterId;
    /**
     * Static as well: each instance's init replaces the client that every instance uses, and
     * destroy on any instance closes it.
     */
    private static SourcesServiceClient activeSourceApiClient;

    /**
     * One TermsProcessing per language code, filled on demand by cacheLinguisticProcessing and
     * kept for the life of the instance.
     */
    private HashMap<String, TermsProcessing> cachedTP;
    /**
     * Hold the wrappers induced for the current feed; induceXPathQuery resets both before each
     * induction, so values never carry over between feeds.
     */
    private String xPathArticles;
    private String xPathComments;
    
    private SourceRegistrationUtils registrationUtils;

    /**
     * Matched exactly against the detected mime, so a value with parameters such as "text/xml;
     * charset=utf-8" is rejected.
     */
    private static final HashSet<String> ALLOWED_TYPES = new HashSet();
    static
    {
        ALLOWED_TYPES.add("application/rss+xml");
        ALLOWED_TYPES.add("application/rdf+xml");

        ALLOWED_TYPES.add("application/atom+xml");

        // xml is sometimes used in atom/rss feeds
        ALLOWED_TYPES.add("application/xml");
        ALLOWED_TYPES.add("text/xml");


    }

    private static final boolean KEYWORDS_SOURCE = true;
    // AsyncHttpClient
    private AsyncHttpFetcher fetcher;

    /**
     * 
     * @param classPath
     *            class or jar that contains the extractor
     * @param cfg
     *            associated configuration
     */
    public WrappersExtractor(String classPath, Configuration cfg)
    {
        super(classPath, cfg);
    }

    /**
     * Per-instance flag; it is set before any parameter is checked, so init's body runs at most
     * once per instance.
     */
    private boolean initialized = false;
    private static final Logger LOG = LoggerFactory.getLogger(ActiveSourceFeedDetector.class);

    /**
     * Lazy setup run at the start of every extract call, because parameters are only available
     * once the extractor is configured. A non-numeric limit makes Integer.valueOf throw
     * NumberFormatException. This is not a URISyntaxException, so it propagates out of extract.
     */
    private void init() throws URISyntaxException
    {
        if (!initialized)
        {
            initialized = true;
            cachedTP = new HashMap();
            fetcher = new AsyncHttpFetcher(10000, 10);

            // initialize the #itemsPerBatch for the sourceLingo based feature
            // extraction
            Object oMaxItems = getParameter(MAX_ITEMS);
            if (oMaxItems != null)
                maxItems = Integer.valueOf((String) oMaxItems);
            else maxItems = DEFAULT_MAX;

            // initialize the #keywords to collect for sourceLingo based feature
            // extraction
            Object oMaxKeywds = getParameter(MAX_KEYWORDS);
            if (oMaxKeywds != null)
                maxKeywds = Integer.valueOf((String) oMaxKeywds);
            else maxKeywds = DEFAULT_MAX;

            // keywords per source
            Object maxKeywordsPerSourceParam = getParameter(MAX_KEYWORDS_PER_SOURCE);
            if (maxKeywordsPerSourceParam != null)
                maxKeywdsPerSource = Integer.valueOf((String) maxKeywordsPerSourceParam);
            else maxKeywdsPerSource = DEFAULT_MAX;

            // The service URL, cluster and credentials are mandatory; a null or empty value ends
            // init with IllegalArgumentException.
            String baseUrl = (String) getParameter("sourcedbUrl");
            if (baseUrl == null || baseUrl.isEmpty()) { throw new IllegalArgumentException(
                    "Missing sourcedb url"); }

            // initialization of the target cluster
            clusterId = (String) getParameter("sourcedbCluster");
            if (clusterId == null || clusterId.isEmpty()) { throw new IllegalArgumentException(
                    "Missing cluster id"); }

            // Credentials to connect to the sources API.
            String clientCredentialsString = (String) getParameter("sourcedbCredentials");
            if (clientCredentialsString == null || clientCredentialsString.isEmpty()) { throw new IllegalArgumentException(
                    "Missing credentials"); }

            APICredentials credentials = APICredentials.fromString(clientCredentialsString);

            // The table name from the configuration becomes the collection under which every
            // feature is stored in the service.
            this.collection = IMConfiguration.getTableName(config);

            registrationUtils = new SourceRegistrationUtils();            
            // prepare the connection with the sources API to insert the results
            // of the active source examination reports
            activeSourceApiClient = new SourcesServiceClient();
            activeSourceApiClient.setRestApiRootUri(baseUrl);
            activeSourceApiClient.useCredentials(credentials);
        }
    }

    @Override
    public ExtractionResult extract(ResourceVersion line)
    {

        try
        {
            init();

        }
        catch (URISyntaxException ex)
        {
            // A URISyntaxException is only logged here and processing continues.
            java.util.logging.Logger.getLogger(ActiveSourceFeedDetector.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Every early return below hands back this result without features. The Hadoop counter
        // incremented just before the return records the reason.
        ExtractionResult results = new ExtractionResult(this.getOutputSchema());

        String detectedMime = line.getDetectedMime();
        if (detectedMime == null || !ALLOWED_TYPES.contains(detectedMime))
        {
            addToHadoopCounter("WrongMimeType", 1);
            LOG.info("Wrong mime type detected :: " + detectedMime);
            return results;
        }

        SyndFeed feed = null;
        String encoding = null;
        
        // The row key is the feed URL; it identifies the source in every service call.
        String feedurl = line.getKey(); // url

        try
        {
            // 1. get raw content
            byte[] content = line.getContent();

            // 2. get encoding
            if (line.hasQualifierValue("baseline", "textEncoding"))
                encoding = line.getQualifierValue("baseline", "textEncoding");
            // The stored encoding is preferred; only when it is missing or empty is the encoding
            // sniffed from the bytes. The same encoding is later passed to the candidate builder.
            if (encoding == null || encoding.length() == 0)
                encoding = registrationUtils.detectEncoding(new ByteArrayInputStream(content));

            // 3. parse the raw content into a SyndFeed object using the
            // encoding
            feed = registrationUtils.buildSyndFeed(new ByteArrayInputStream(content), encoding);
        }
        catch (Exception e)
        {
            // Any failure while reading, detecting the encoding or parsing ends processing for
            // this feed.
            addToHadoopCounter("FeedBuildingOrParsingException", 1);
            LOG.info("FeedBuildingException occurring for " + feedurl + "\n" + "cause: " + e.getMessage());

            return results;
        }

        List<SyndEntry> entries = feed.getEntries();
        if (entries.isEmpty())
        {
            addToHadoopCounter("EmptyItemsList", 1);
            LOG.info("The list of items is empty after parsing.");
            return results;
        }

        // Falls back to "en" when the row has no meta:language value.
        String language = DEFAULT_LANGUAGE;
        if (line.hasQualifierValue("meta", "language"))
            language = line.getQualifierValue("meta", "language");

        cacheLinguisticProcessing(language);
        // If TermsProcessing could not be built for this language, nothing is cached and tp is
        // null when passed to the builder.
        TermsProcessing tp = cachedTP.get(language);

        FromItemsToWrapperCandidates preparePatterns = null;
        try
        {            
            String title = feed.getTitle();
            String description = feed.getDescription();
            // A feed counts as a comment feed by a substring test on title, description and URL;
            // the flag is handed to the builder.
            boolean isCommentFeed = isCommentsFeed(feedurl,title,description);
            preparePatterns = new FromItemsToWrapperCandidates(tp, encoding, maxKeywds,KEYWORDS_SOURCE,isCommentFeed);
            preparePatterns.prepareObjectsInPages(entries, fetcher, MAX_NB_SAMPLE_PAGES,
                    MIN_NB_SAMPLE_PAGES);
        }
        catch (ExtractionException ex)
        {
            // The exception message serves both as a control signal and as a counter name. Only
            // "CommentFeedDirectExtraction" lets processing go on; any other message is counted
            // under its own text and ends the call.
            if (!ex.getMessage().equals("CommentFeedDirectExtraction"))
            {
                LOG.info("Don't continue further for feed : " + feedurl + "\n" + "cause:"
                        + ex.getMessage());

                addToHadoopCounter(ex.getMessage(), 1);
                return results;
            }
            LOG.info("CommentFeed -- DirectExtraction not possible . Don't return results, continue.");
        }


        // 1. fingerprint feature
        String sourceFingerprint = preparePatterns.getSourceFingerprint();
        // The fingerprint is added to the results only when it is non-empty.
        if (sourceFingerprint != null && !sourceFingerprint.isEmpty())
        {
            LOG.info("\n=> sourceFingerprint=" + sourceFingerprint);
            Feature fingerprint = new Feature(FINGERPRINT_FEATURE, sourceFingerprint);
            results.addFeature(fingerprint);
        }

        // 2. in any case set with an ArticleFeatures bag of keywords
        KeyInfoList sourceKeywords = preparePatterns.getSourceKeywords(maxKeywdsPerSource);
        Feature keywords = new Feature(KEYWORDS_FEATURE, sourceKeywords);
        results.addFeature(keywords);

        // The timer starts before wrapper induction, so the logged time covers induction as well
        // as the service calls.
        long initialConnections = System.currentTimeMillis();
        // 3. induce xpath and add to articleWrapper
        try
        {
            // The boolean only decides, below, whether a missing wrapper is counted as
            // NoArticleWrapper. Induction itself always runs on the patterns the builder holds.
            boolean articlePatternsExist = preparePatterns.prepareSignificantPatterns();
                
            LOG.info("articlePatternsExist=" + articlePatternsExist + " for source = "+ feedurl);
            induceXPathQuery(preparePatterns.getSignificantPatterns());
            
            if (xPathArticles != null && !xPathArticles.isEmpty())
            {
                Feature articleWrapper = new Feature(ARTICLE_WRAPPER_FEATURE, xPathArticles);
                results.addFeature(articleWrapper);
                LOG.info("setting articleWrapper to sourcedb:: " + xPathArticles);
                // The wrapper is stored remotely under cluster, collection and feed URL, in
                // addition to being returned as a feature.
                activeSourceApiClient.setWrapper(clusterId, collection, feedurl, xPathArticles);
                            
            }
            else
            {
                if (articlePatternsExist)
                {
                    // When patterns existed but induction produced no query, the field gets a
                    // generic query. No feature is added and no service call is made in this
                    // branch.
                    xPathArticles = "//article";
                }
                else
                {
                    addToHadoopCounter("NoArticleWrapper", 1);
                    LOG.info("NoArticleWrapper for  " + feedurl);                    
                }
                
            }
            
            // The comment wrapper is handled independently of the article wrapper, so either can
            // be present without the other.
            if (xPathComments != null && !xPathComments.isEmpty())
            {
                Feature commentWrapper = new Feature(COMMENT_WRAPPER_FEATURE, xPathComments);
                results.addFeature(commentWrapper);
                LOG.info("setting commentWrapper to sourcedb:: " + xPathComments);
                activeSourceApiClient.setCommentWrapper(clusterId, collection, feedurl, xPathComments);
            }
            else
            {
                addToHadoopCounter("NoCommentWrapper", 1);
                LOG.info("There is no Comment Wrapper for " + feedurl);                               
            }
            
            
        }
        catch (ExtractionException ex)
        {
            // no pages downloaded
            addToHadoopCounter(ex.getMessage(), 1);
            LOG.info("No pages with signifiers for feed " + feedurl);
        }
        catch (Exception ex)
        {

            LOG.info("SourceRegisteringException ::" + ex.getMessage());
            addToHadoopCounter("SourceRegisterException", 1);
        }

        // here we complete the setting of the rest Features 
        if (sourceFingerprint != null)
        {
            // This check excludes only null, so the service receives the fingerprint whenever one
            // exists, independent of the wrapper outcome above.
            activeSourceApiClient.setFeature(clusterId, collection, feedurl, FINGERPRINT_FEATURE, sourceFingerprint);
        }
        
        
        // Keywords are sent twice: once as the list's plain string under sourceKeywords, once in
        // indexing form under keywords_index with the extra flag set.
        activeSourceApiClient.setFeature(clusterId, collection, feedurl, KEYWORDS_FEATURE, sourceKeywords.toString());
        activeSourceApiClient.setFeature(clusterId, collection, feedurl, "keywords_index", sourceKeywords.toStringForIndexing(),true);
            
        long connectionsTime = System.currentTimeMillis() - initialConnections;
        LOG.info("-->connectionsTime (time for connections to sourceClients for indexing/setting features)= " + connectionsTime);                
        // Each counter the fetcher reports is copied into Hadoop counters with a "Fetcher_"
        // prefix, e.g. a key "errors" with value 3 adds 3 to "Fetcher_errors".
        for (Map.Entry<String, Long> e : fetcher.getCounterValueDiff().entrySet())
        {
            addToHadoopCounter("Fetcher_" + e.getKey(), e.getValue());
        }
        return results;
    }

    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * Builds TermsProcessing for a language only on its first use. Each failure is logged or
     * counted and leaves the cache without that language, so construction is retried on the next
     * call with the same language.
     */
    private void cacheLinguisticProcessing(String language)
    {
        LOG.info("use sourceLanguage = " + language);
        if (!cachedTP.containsKey(language))
        {
            try
            {
                TermsProcessing tp = new TermsProcessing(language, false);
                cachedTP.put(language, tp);
            }
            catch (InstantiationException ex)
            {
                java.util.logging.Logger.getLogger(ActiveSourceFeedDetector.class.getName()).log(Level.SEVERE, null,
                        ex);
            }
            catch (IllegalAccessException ex)
            {
                java.util.logging.Logger.getLogger(ActiveSourceFeedDetector.class.getName()).log(Level.SEVERE, null,
                        ex);
            }
            catch (ClassNotFoundException ex)
            {
                java.util.logging.Logger.getLogger(ActiveSourceFeedDetector.class.getName()).log(Level.SEVERE, null,
                        ex);
            }
            catch (ExtractionException ex)
            {
                // An ExtractionException from the constructor is counted rather than logged at
                // severe level.
                addToHadoopCounter("LinguisticResources(stemmer/dict) not available.", 1);
                LOG.info("LinguisticResources(dict) not available for English.");
            }
        }
    }
    
    /**
     * The stem "omment" matches both "Comment" and "comment". A title "Comments on: Foo"
     * qualifies, and so does a URL ending in "/comments/feed". A URL containing only "/comment/"
     * does not qualify, because the URL test needs "omments". A null title or description is
     * skipped; the URI must not be null.
     */
    private boolean isCommentsFeed(String uri, String feedTitle, String feedDescription)
    {
        if ( (feedTitle != null && feedTitle.contains("omment"))
          || (feedDescription != null && feedDescription.contains("omment"))
          || uri.contains("omments") )
        {
            LOG.info("\n\nThis is a comment feed!");
            return true;
        }
        return false;
        
        
        
    }

    
    /**
     * Runs GlobalChannelAnalysis over the significant-node candidates of the sampled pages. It
     * stores the simple XPath of the identified article wrapper and of the comment wrapper in the
     * two fields, leaving either null when the analysis found none.
     */
    public void induceXPathQuery(HashMap<String, SignificantNodeElements> pageWrapperCandidates)
    {

        // drop the wrappers induced for a previously processed source
        xPathArticles = null;
        xPathComments = null;

        // here given the SignificantNode Paths as such 
        // we perform wrapper induction etc. and set the article wrapper for further extraction in HBase 
        GlobalChannelAnalysis wi = new GlobalChannelAnalysis();
        wi.wrapperInduction(pageWrapperCandidates);
        SimpleWrapperElement forest = wi.getIdentifiedWrapper();
        if (forest != null)
        {
            xPathArticles = forest.getSimpleXPathQuery();
            LOG.info("\nxPathArticles=" + xPathArticles);
        }

        SimpleWrapperElement commentWrapper = wi.getCommentWrapper();
        if (commentWrapper != null)
        {
            xPathComments = commentWrapper.getSimpleXPathQuery();
            LOG.info("\nxPathComments=" + xPathComments);
        }
    }    

    @Override
    protected void createInputSchema()
    {
        // Declares the four stored columns extract reads and the six parameters init reads. All
        // parameters are declared as strings, which is why init casts them to String and parses
        // the limits itself.
        inputSchema = new RowSchema();
        addFeatureToInputSchema("meta", "detectedMime", String.class);
        addFeatureToInputSchema("meta", "language", String.class);
        addFeatureToInputSchema("baseline", "textEncoding", String.class);
        addFeatureToInputSchema("content", "content", byte[].class);

        addExpectedParameter(MAX_KEYWORDS, String.class.getName());
        addExpectedParameter(MAX_KEYWORDS_PER_SOURCE, String.class.getName());
        addExpectedParameter(MAX_ITEMS, String.class.getName());

        addExpectedParameter("sourcedbUrl", java.lang.String.class.getName());
        addExpectedParameter("sourcedbCluster", java.lang.String.class.getName());
        addExpectedParameter("sourcedbCredentials", java.lang.String.class.getName());

    }

    @Override
    protected void createOutputSchema()
    {
        // Four output features; the keyword feature is typed as KeyInfoList rather than String,
        // matching the object placed in the result.
        addFeatureToOutputSchema(FINGERPRINT_FEATURE, java.lang.String.class.getName());
        addFeatureToOutputSchema(ARTICLE_WRAPPER_FEATURE, java.lang.String.class.getName());
        addFeatureToOutputSchema(COMMENT_WRAPPER_FEATURE,java.lang.String.class.getName());
        addFeatureToOutputSchema(KEYWORDS_FEATURE, KeyInfoList.class.getName());

    }
    /**
     * feature name for the wrapper of a source
     */
    public static final String ARTICLE_WRAPPER_FEATURE = "wrapper";
    public static final String COMMENT_WRAPPER_FEATURE = "commentWrapper";

     /**
      * Either resource is still null if extract never ran init on any instance. The client is
      * static, so closing it here affects every instance that shares it.
      */
     @Override
    public void destroy()
    {
        if (fetcher != null)
            fetcher.shutdown();
        if (activeSourceApiClient != null)
            activeSourceApiClient.close();
        super.destroy();
    }    
}
