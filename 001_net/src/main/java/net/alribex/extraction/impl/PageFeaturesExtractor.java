/*
 * Derives page-level features from one stored web page version: a structural fingerprint,
 * keywords, and article and comment texts cut out by XPath wrappers that are kept for each source.
 * extract configures the source and collection service clients from job parameters on its first
 * call. It then takes the page's sources either from the stored originator or from the page's own
 * feed links, and canonicalizes each one. The HTML is cleaned into a tag tree and a DOM document:
 * the tree feeds keyword selection, and the document feeds fingerprinting and wrapper evaluation.
 * A source's wrappers are used only when its stored fingerprint is close to the page's, and
 * destroy closes both clients.
 */
package net.alribex.extraction.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;

import net.alribex.IMConfiguration;
import net.alribex.cache.impl.CanonicalizerProviderImpl;
import net.alribex.extraction.util.AssessSimilarFingerprints;
import net.alribex.extraction.util.XPathUtil;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.forest.util.HtmlToXml;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.hbase.impl.StringArrayWritable;
import net.alribex.service.APICredentials;
import net.alribex.service.collection.CollectionServiceClient;
import net.alribex.service.sources.SourcesServiceClient;
import net.alribex.textmining.nlp.TermsProcessing;
import net.alribex.utils.url.Canonicalizer;
import net.alribex.wrappers.structure.ItemsFingerprint;

import org.apache.hadoop.conf.Configuration;
import org.htmlcleaner.TagNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Most failures inside extract are logged and counted in Hadoop counters rather than thrown, so a
 * returned result can hold any subset of the output features, including none.
 */
public class PageFeaturesExtractor extends Extractor
{

    /**
     * Output feature names, plus the HBase family and qualifier names read from the page row;
     * HBASE_CONTENT is also used by PageFeedLinksExtractor.
     */
    public static final String ARTICLES_FEATURE = "articles";
    public static final String COMMENTS_FEATURE = "comments";
    public static final String FINGERPRINT_FEATURE = "fingerprint";
    public static final String WRAPPERS_FEATURE = "wrappers";
    public static final String COMMENT_WRAPPERS_FEATURE = "commentWrappers";
    public static final String KEYWORDS_FEATURE = "pageKeywords";
    public static final String BASELINE_FAMILY = "baseline";
    public static final String HBASE_CONTENT = "content";
    public static final String META_FAMILY = "meta";
    public static final String MIME_QUALIFIER = "detectedMime";
    public static final String LANGUAGE_QUALIFIER = "language";
    public static final String ENCODING_QUALIFIER = "textEncoding";
    public static final String FEED_LINKS_FEATURE = "feedLinks";
    public static final String REAL_ORIGINATOR = "real_originator";
    public static final String URLSTORE_ID = "urlstore_id";
    private static final String DEFAULT_ENCODING = "UTF-8";
    /**
     * Set by init and passed to every source lookup and to the canonicalizer provider.
     */
    private String clusterId;
    private String collection;
    /**
     * Created in init and closed in destroy; the source client also reports its accumulated
     * request time there.
     */
    private SourcesServiceClient activeSourceApiClient;
    private CollectionServiceClient collectionService;
    private CanonicalizerProviderImpl canonicalizerProvider;
    private static final int MAX_NB_KEYWORDS = 20;
    private static final Logger LOG = LoggerFactory.getLogger(PageFeaturesExtractor.class);
    private static final String DEFAULT_LANGUAGE = "en";
    /**
     * Largest difference AssessSimilarFingerprints may find between page and source fingerprints
     * for the page to still count as matching that source.
     */
    private static final int MAX_DIF_FINGERPRINT = 4;
    /**
     * Guards init so the clients are built once per instance; it is set to true before the
     * parameters are checked.
     */
    private boolean initialized = false;

    public PageFeaturesExtractor(final String name, final Configuration config)
    {
        super(name, config);
    }

    /**
     * Reads the job parameters: sourcedbUrl, sourcedbCluster and sourcedbCredentials must be
     * non-null and non-empty, or IllegalArgumentException is thrown. dashboardUrl is optional. The
     * collection name comes from the configuration's table name.
     */
    private void init() {
        if (!initialized) {
            initialized = true;

            final String baseUrl = (String) getParameter("sourcedbUrl");
            if(baseUrl == null || baseUrl.isEmpty()) {
                throw new IllegalArgumentException("Missing sourcedb url");
            }

            // May be null, in which case the collection service is given no explicit root URI.
            final String dashboardUrl = ((String) getParameter("dashboardUrl"));

            clusterId = (String) getParameter("sourcedbCluster");
            if(clusterId == null || clusterId.isEmpty()) {
                throw new IllegalArgumentException("Missing cluster id");
            }

            final String credentialsValue = (String) getParameter("sourcedbCredentials");
            if(credentialsValue == null || credentialsValue.isEmpty()) {
                throw new IllegalArgumentException("Missing credentials");
            }

            final APICredentials credentials = APICredentials.fromString(credentialsValue);

            collection = IMConfiguration.getTableName(config);

            collectionService = new CollectionServiceClient();
            canonicalizerProvider = new CanonicalizerProviderImpl();

            try
            {
                activeSourceApiClient = new SourcesServiceClient();
                activeSourceApiClient.setRestApiRootUri(baseUrl);
                activeSourceApiClient.useCredentials(credentials);
                if(dashboardUrl != null) {
                    collectionService.setRestApiRootUri(dashboardUrl);
                }
            }
            catch (URISyntaxException ex)
            {
                // A malformed root URI is only logged, so init still completes with the clients as
                // far as they were configured.
                java.util.logging.Logger.getLogger(PageFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public ExtractionResult extract(final ResourceVersion webpage)
    {
        // Builds the clients on the first call; later calls return at once.
        init();
        String webpageUrl = webpage.getKey();
        ExtractionResult results = new ExtractionResult(getOutputSchema());
        String realOriginatorValue = webpage.getQualifierValue(PageFeaturesExtractor.META_FAMILY, PageFeaturesExtractor.REAL_ORIGINATOR);
        String urlStoreIdValue = webpage.getQualifierValue(PageFeaturesExtractor.META_FAMILY, PageFeaturesExtractor.URLSTORE_ID);
        // The provider receives the collection service before each lookup and returns the
        // canonicalizer for this cluster and collection.
        canonicalizerProvider.setCollectionService(collectionService);
        Canonicalizer canonicalizer = canonicalizerProvider.get(clusterId, collection);
        List<String> feedLinks = new ArrayList<String>();
        // Traced cases: both values null → the page's own feed links; urlStoreId "rss" → the feed
        // links, whatever the originator; urlStoreId "links" or null with an originator set → the
        // else branch and the originator alone.
        if ((realOriginatorValue == null && urlStoreIdValue == null) || (urlStoreIdValue != null && !urlStoreIdValue.equals("links")))
        { // No usable originator: fall back to the feed links found in the page
            this.addToHadoopCounter("NO_FEED_REAL_ORIGINATOR", 1);
            StringArrayWritable feedLinksValue = webpage.getQualifierValue(PageFeaturesExtractor.BASELINE_FAMILY, PageFeaturesExtractor.FEED_LINKS_FEATURE);
            feedLinks.addAll(Arrays.asList(feedLinksValue.toStrings()));
            if (feedLinks.isEmpty())
            {
                this.addToHadoopCounter("NO_LINK_TO_FEED", 1);
                return results;

            }
        }
        else
        {
            // Reached with a null originator only when urlStoreId is "links", which leaves no
            // source to check, so an empty result is returned.
            if (realOriginatorValue == null)
            {
                this.addToHadoopCounter("NO_LINK_TO_FEED", 1);
                return results;
            }
            feedLinks.add(realOriginatorValue);

        }
        for (int i = 0; i < feedLinks.size(); i++)
        {
            // Each list entry is replaced by its canonical form before the source lookups.
            feedLinks.set(i, canonicalizer.canonicalize(feedLinks.get(i)));
        }
        // Each stays null if its step fails; the keyword and wrapper blocks below test body and
        // doc for null before using them.
        TagNode body = null;
        Document doc = null;
        String pageFingerprint = null;
        // The encoding is used both to read the raw bytes and to build the DOM document.
        String encoding = getTextEncoding(webpage);
        try
        {
            body = getWebResourcesBodyTree(
                    webpageUrl, webpage.getContentAsInputStream(), encoding);
            try
            {
                doc = HtmlToXml.getDocumentFromNode(body, encoding);
                // The fingerprint feature is only added when one was found, but the value, null
                // included, is still used for the source comparison below.
                pageFingerprint = ItemsFingerprint.extractFingerprintForItem(webpageUrl, doc);
                if (pageFingerprint != null)
                {
                    results.addFeature(new Feature(FINGERPRINT_FEATURE, pageFingerprint));
                }
                else
                {
                    LOG.info("NullPageFingerprint for page " + webpageUrl);
                    this.addToHadoopCounter("NullPageFingerprint", 1);
                }
            }
            catch (SAXException e)
            {
                LOG.info("Couldn't construct document from tagnode " + e.getMessage() + " -- (SAXException) for " + webpageUrl);
                // The counter is named after the exception message, so each distinct parse error
                // gets its own counter.
                this.addToHadoopCounter(e.getMessage(), 1);
            }
            catch (ParserConfigurationException e)
            {
                LOG.info("Couldn't construct document from tagnode " + e.getMessage() + " -- (ParserConfigurationException) for " + webpageUrl);
                this.addToHadoopCounter(e.getMessage(), 1);
            }

        }
        catch (IOException e)
        {
            LOG.info("NoInputStreamForPage" + webpageUrl);
            this.addToHadoopCounter("NullInputStreamForPage", 1);
        }
        catch (NullPointerException npex)
        {
            // A NullPointerException anywhere in parsing, such as a null cleaned body, is counted
            // as missing body content, and processing continues without a tree or document.
            LOG.info("getWebResourcesBodyTree is null for " + webpageUrl);
            this.addToHadoopCounter("NoContentForBodyTagNode", 1);
        }
        catch (ExtractionException e)
        {
            LOG.info("NullInputStreamForPage" + webpageUrl);
            this.addToHadoopCounter("NullInputStreamForPage", 1);
        }

        // ==================================================
        // KEYWORD EXTRACTION
        // ==================================================
        String language = webpage.getQualifierValue(PageFeaturesExtractor.META_FAMILY, PageFeaturesExtractor.LANGUAGE_QUALIFIER);
        // Default to English when the page has no language set.
        if (language == null)
        {
            language = DEFAULT_LANGUAGE;
        }
        try
        {
            // Keywords need the cleaned tree, so a page that failed to parse gets no keyword
            // feature.
            if (body != null)
            {
                TermsProcessing tp = new TermsProcessing(language, false);
                // Selection runs on the plain text of the cleaned body, asking for at most
                // MAX_NB_KEYWORDS (20) terms.
                KeyInfoList keywords = tp.getSelectedActualTerms(body.getText().toString(), MAX_NB_KEYWORDS);
                results.addFeature(new Feature(KEYWORDS_FEATURE, keywords));
            }
        }
        catch (InstantiationException e)
        {
            java.util.logging.Logger.getLogger(PageFeaturesExtractor.class.getName()).log(Level.SEVERE, null, e);
        }
        catch (IllegalAccessException e)
        {
            java.util.logging.Logger.getLogger(PageFeaturesExtractor.class.getName()).log(Level.SEVERE, null, e);
        }
        catch (ClassNotFoundException e)
        {
            java.util.logging.Logger.getLogger(PageFeaturesExtractor.class.getName()).log(Level.SEVERE, null, e);
        }
        catch (ExtractionException e)
        {
            // TermsProcessing signals missing stemmer or dictionary resources for the language
            // this way; no keyword feature is added.
            this.addToHadoopCounter("LinguisticResources(stemmer/dict) not available.", 1);
            LOG.info("LinguisticResources(dict) not available for language=" + language);
        }

        // ==================================================
        // WRAPPERS
        // ==================================================        

        HashSet<String> articleWrappers = new HashSet<String>();
        // Sets collapse duplicates: two matching feeds that share one article XPath give a single
        // wrapper entry and a single evaluation.
        HashSet<String> commentWrappers = new HashSet<String>();
        boolean matchSourceStructure = false;
        try
        {
            String feedLink, aw, cw;
            for(Object fl : feedLinks) {
                feedLink = (String) fl;
                // A fingerprint mismatch returns false, so later sources are still checked.
                if(pageMatchesSourceFingerprint(pageFingerprint, feedLink)) {
                    LOG.info("page matches source fingerprint.");
                    // Wrappers are fetched only for sources whose fingerprint matched.
                    aw = getArticleWrapperFor(feedLink);
                    cw = getCommentWrapperFor(feedLink);
                    if (aw != null)
                    {
                        articleWrappers.add(aw);
                    }
                    if (cw != null)
                    {
                        commentWrappers.add(cw);
                    }

                    matchSourceStructure = true; // if the page matches at least one of the feed link sources
                                                 // then the wrappers will be executed!
                } else {
                    LOG.info("Page " + webpageUrl + "doesn't match source fingerprint. The wrappers will not be applied.");
                }
            }


            // Wrappers are applied only if the document was built, the page matched at least
            // one source and at least one wrapper was found.
            if (doc != null && matchSourceStructure && (!articleWrappers.isEmpty() || !commentWrappers.isEmpty()))
            {
                if (!articleWrappers.isEmpty())
                {
                    // Passing an empty array makes toArray allocate a String[] sized to the set.
                    StringArrayWritable articleWrapperValues = new StringArrayWritable(articleWrappers.toArray(new String[]
                            {
                            }));
                    results.addFeature(new Feature(WRAPPERS_FEATURE, articleWrapperValues));

                    // Extract contents based on the sources' XPath Wrappers + Strip HTML
                    HashSet<String> extracted = extractContentsForXPaths(webpageUrl, doc, articleWrappers);
                    // Extracted segments are deduplicated, so identical text found by two wrappers
                    // appears once.
                    StringArrayWritable articles = getContents(extracted);
                    results.addFeature(new Feature(ARTICLES_FEATURE, articles));
                }

                if (!commentWrappers.isEmpty())
                {
                    StringArrayWritable commentWrapperValues = new StringArrayWritable(commentWrappers.toArray(new String[]
                            {
                            }));
                    results.addFeature(new Feature(COMMENT_WRAPPERS_FEATURE, commentWrapperValues));

                    // Extract comments based on the sources' XPath Wrappers for comments + Strip HTML
                    HashSet<String> extractedComments = extractContentsForXPaths(webpageUrl, doc, commentWrappers);
                    StringArrayWritable comments = getContents(extractedComments);
                    results.addFeature(new Feature(COMMENTS_FEATURE, comments));
                }
            }
            else
            {
                LOG.info("Don't apply wrappers: doc couldn't be constructed OR page structure does not match source structure OR wrappers are empty.");
            }
        }
        catch (Exception e)
        {
            // Catches any failure in this block; features added before the failure stay in the
            // result.
            LOG.info("Page does not match the fingerprint of the source.");
            // Reached, for example, when the fingerprint or wrapper lookup throws; sources after
            // the failing one are not checked, and no wrapper output is added.
            this.addToHadoopCounter("UnMatchingFingerprint", 1);
        }

        return results;
    }

    /**
     * Copies the set into an array in the set's iteration order; an empty set gives an empty
     * array.
     */
    private StringArrayWritable getContents(HashSet<String> extracted)
    {
        String[] contents = new String[extracted.size()];
        int i = 0;
        for (String content : extracted)
        {
            contents[i] = content;
            i++;
        }
        return new StringArrayWritable(contents);
    }

    /**
     * Returns false when the source has no stored fingerprint, true when the two fingerprints
     * differ by at most MAX_DIF_FINGERPRINT (4), and otherwise counts the mismatch and returns false.
     */
    private boolean pageMatchesSourceFingerprint(String pageFingerprint, String feedLink) throws ExtractionException {
        // Looks up the stored fingerprint for the canonical feed link; an ExtractionException
        // propagates to extract, which ends the loop over the remaining sources.
        final String sourceFingerprint = activeSourceApiClient.getFeature(clusterId, collection, feedLink, FINGERPRINT_FEATURE);
        // No fingerprint stored for the source
        if (sourceFingerprint == null || sourceFingerprint.isEmpty())
        {
            LOG.info("\n\nsourceFingerprint extracted from sourcedb is *" + sourceFingerprint + "* for " + feedLink + ". PageFingerprint = " + pageFingerprint);
            return false;
        }
        LOG.info("\n\nSOURCE FINGERPRINT EXTRACTED  :: " + sourceFingerprint);
        //Check if the fingerprints are similar up to some differences
        if (AssessSimilarFingerprints.areSimilar(pageFingerprint, sourceFingerprint, MAX_DIF_FINGERPRINT))
        {
            //  The wrappers should be applied
            return true;
        }
        else
        {
            // Counted once per non-matching source; extract's catch uses the same counter name for
            // lookup failures.
            this.addToHadoopCounter("UnMatchingFingerprint", 1);
            return false;
        }        
    }

    /**
     * Evaluates each wrapper as an XPath expression on the document and collects the HTML-stripped
     * text of every node it selects into one deduplicated set.
     */
    private HashSet<String> extractContentsForXPaths(String webpageUrl, Document doc, HashSet<String> wrappers)
    {
        HashSet<String> segments = new HashSet<String>();
        for (String wrapper : wrappers)
        {
            NodeList resultNodes = null;
            try
            {
                //selection of the content.
                LOG.info("\n\nquerying.... " + wrapper + " on " + webpageUrl);
                // Any failure while compiling or evaluating leaves resultNodes null, so that
                // wrapper contributes nothing and the others still run.
                resultNodes = XPathUtil.evaluateXPath(XPathUtil.compileXPathQuery(wrapper), doc);
            }
            catch (NullPointerException ex)
            {
                java.util.logging.Logger.getLogger(PageFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
            }
            catch (Exception ex)
            {
                java.util.logging.Logger.getLogger(PageFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (resultNodes != null)
            {
                int nbResultNodes = resultNodes.getLength();
                if (nbResultNodes > 0)
                {
                    LOG.info("-->found " + nbResultNodes + " result node(s).");
                }
                for (int i = 0; i < nbResultNodes; i++)
                {
                    Node partialResult = resultNodes.item(i);

                    // getTextContent joins the text of all descendants of the node, and markup
                    // left in that text is stripped before it is added.
                    segments.add(TermsProcessing.getHtmlStripped(partialResult.getTextContent()));
                }
            }
            else
            {
                LOG.info("evaluated XPath= " + wrapper + " gave null results for page= " + webpageUrl);
            }
        }
        return segments;
    }

    /**
     * Returns the source's comment wrapper, or null when it is empty; the catch turns a
     * NullPointerException into a null result, logged as no wrapper set.
     */
    private String getCommentWrapperFor(String feedLink)
    {
        String commentWrapper;
        try
        {
            commentWrapper = activeSourceApiClient.getCommentWrapper(clusterId, collection, feedLink);

            if (commentWrapper.isEmpty() || commentWrapper == null)
            {
                return null;
            }
            else
            {
                return commentWrapper;
            }
        } catch (NullPointerException ex) {
            LOG.info("\nThere is no commentWrapper set for feed= " + feedLink + ", so no comment can be extracted.");
            return null;
        }        
    }

    /**
     * Same contract as getCommentWrapperFor, but for the article wrapper.
     */
    private String getArticleWrapperFor(String feedLink)
    {
        String wrapper;

        try
        {
            wrapper = activeSourceApiClient.getWrapper(clusterId, collection, feedLink);
            if (wrapper.isEmpty() || wrapper == null)
            {
                return null;
            }
            else
            {
                return wrapper;
            }
        } catch (NullPointerException ex) {
            LOG.info("\nThere is no wrapper set for feed= " + feedLink + ", so no article can be extracted.");
            return null;
            
        }
    }

    /**
     * Cleans the page HTML with the given encoding and returns only its body tree; IOException and
     * ExtractionException go to extract.
     */
    private TagNode getWebResourcesBodyTree(String webpageUrl, InputStream is, String encoding)
            throws IOException, ExtractionException
    {
        HtmlToXml htxml = new HtmlToXml();
        htxml.setXmlDocument(is, encoding);
        return htxml.getCleanedBody();
    }

    /**
     * Uses the baseline encoding qualifier when present; otherwise it counts the case and falls
     * back to UTF-8.
     */
    private String getTextEncoding(ResourceVersion webpage)
    {
        String textEncoding = webpage.getQualifierValue(BASELINE_FAMILY, ENCODING_QUALIFIER);
        if (textEncoding == null)
        {
            LOG.info("encoding is null...Setting default UTF-8.");
            this.addToHadoopCounter("EncodingIsNUll", 1);
            textEncoding = DEFAULT_ENCODING;
        }
        else
        {
            LOG.info("getting encoding from qualifier :: " + textEncoding);
        }
        return textEncoding;
    }

    @Override
    protected void createInputSchema()
    {
        // Declares every column read by extract; the content bytes are what
        // getContentAsInputStream reads.
        addFeatureToInputSchema(META_FAMILY, LANGUAGE_QUALIFIER, String.class);
        addFeatureToInputSchema(BASELINE_FAMILY, ENCODING_QUALIFIER, String.class);
        addFeatureToInputSchema(BASELINE_FAMILY, FEED_LINKS_FEATURE, StringArrayWritable.class);
        addFeatureToInputSchema(META_FAMILY, REAL_ORIGINATOR, String.class);
        addFeatureToInputSchema(META_FAMILY, URLSTORE_ID, String.class);
        addFeatureToInputSchema(META_FAMILY, MIME_QUALIFIER, String.class);
        addFeatureToInputSchema(HBASE_CONTENT, HBASE_CONTENT, byte[].class);
        // These are the parameters init reads; dashboardUrl is declared here but may be absent at
        // run time.
        addExpectedParameter("sourcedbUrl", String.class.getName());
        addExpectedParameter("sourcedbCluster", String.class.getName());
        addExpectedParameter("sourcedbCredentials", String.class.getName());
        addExpectedParameter("dashboardUrl", String.class.getName());
    }

    @Override
    protected void createOutputSchema()
    {
        // Only features declared here can be added to results built from getOutputSchema.
        addFeatureToOutputSchema(KEYWORDS_FEATURE, KeyInfoList.class.getName());
        addFeatureToOutputSchema(WRAPPERS_FEATURE, StringArrayWritable.class.getName());
        addFeatureToOutputSchema(COMMENT_WRAPPERS_FEATURE, StringArrayWritable.class.getName());

        addFeatureToOutputSchema(ARTICLES_FEATURE, StringArrayWritable.class.getName());
        addFeatureToOutputSchema(COMMENTS_FEATURE, StringArrayWritable.class.getName());
        addFeatureToOutputSchema(FINGERPRINT_FEATURE, String.class.getName());        
    }

    @Override
    public void destroy()
    {
        super.destroy();

        if (activeSourceApiClient != null)
        {
            // The total request time is read before the client is closed and added to a counter in
            // milliseconds.
            this.addToHadoopCounter("PageFeaturesExtractor (ms)", activeSourceApiClient.getTotalRequestTime());
            activeSourceApiClient.close();
        }
        if (collectionService != null)
        {
            collectionService.close();
        }
    }    
}
