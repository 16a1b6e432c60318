/*
 * Collects the absolute URLs of RSS, RDF and Atom feeds that a page declares in its link elements,
 * and stores them as one string-array feature. extract calls parsePageForFeedLinks, which builds a
 * MyHandler around the page key parsed as a URL. It then buffers the content stream, takes the
 * encoding from the baseline:textEncoding column or falls back to UTF-8, and runs the handler over
 * the content through DocumentUtil. While parsing, the handler remembers the first base href and
 * resolves each feed href through getAbsoluteValueOf against that base or the page URL, gathering
 * the results in a set that extract turns into the feature.
 */
package net.alribex.extraction.impl;

import com.google.common.collect.Iterables;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.extraction.util.DocumentUtil;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.impl.StringArrayWritable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PageFeedLinksSAXExtractor extends Extractor {

    private static final String FEED_LINKS_FEATURE = "feedLinks";
    private static final String FAMILY_ACCESS = "baseline";
    private static final String QUALIFIER_ACCESS = "textEncoding";
    private static final String DEFAULT_ENCODING = "UTF-8";
    public static final Log LOG = LogFactory.getLog(PageFeedLinksSAXExtractor.class);
    final private DocumentUtil docUtil = DocumentUtil.getInstance();

    public PageFeedLinksSAXExtractor(String name, Configuration config) {
        super(name, config);
    }

    @Override
    public ExtractionResult extract(ResourceVersion webpage) throws ExtractionException {
        // The result follows the output schema, which holds only the feedLinks feature.
        ExtractionResult results = new ExtractionResult(getOutputSchema());

        // parse search for feedLinks
        HashSet<String> feedLinks = parsePageForFeedLinks(webpage);
        // When no feed link is found, the feature is left out entirely rather than stored as an
        // empty array.
        if (feedLinks.size() > 0) {
            // The set has already removed duplicate URLs, but HashSet gives no fixed order, so the
            // array order may vary between runs.
            String[] linkList = feedLinks.toArray(new String[]{});
            StringArrayWritable linksFeature = new StringArrayWritable(linkList);
            results.addFeature(new Feature(FEED_LINKS_FEATURE, linksFeature));
        }
        return results;
    }

    private HashSet<String> parsePageForFeedLinks(ResourceVersion webpage) throws ExtractionException {
        InputStream is = null;
        MyHandler handler = null;
        try {
            // The page key must parse as a URL because it is the fallback base for relative hrefs;
            // a page whose key does not parse is counted and yields no links.
            handler = new MyHandler(webpage.getKey());
        } catch (MalformedURLException e1) {
            LOG.info("MalformedURLException for " + webpage.getKey());
            // TODO proper counter selection
            addToHadoopCounter("MalformedURLException", 1L);
            return new HashSet<>();
        }
        try {
            is = getKillableInputStream(webpage.getContentAsInputStream());
            // Returning the handler's set here gives an empty set, since no parsing has happened
            // yet.
            if (is == null) {
                return handler.getTypeflinks();
            }
            // Streams that are not already buffered or in memory get a 1 << 17 = 131072 byte
            // buffer.
            if (!(is instanceof java.io.BufferedInputStream) && !(is instanceof java.io.ByteArrayInputStream)) {
                is = new BufferedInputStream(is, 1 << 17);
            }
        } catch (IOException ex) {
            LOG.error("Error for: " + webpage.getKey(), ex);
            // A stream failure is logged and produces no links instead of an ExtractionException.
            return handler.getTypeflinks();
        }
        String encoding = webpage.getQualifierValue(FAMILY_ACCESS, QUALIFIER_ACCESS);
        if (encoding == null) {
            encoding = DEFAULT_ENCODING;
        }

        // The handler fills its link set as a side effect of this call, and the set is read after
        // the stream is closed.
        docUtil.runSAXContentHandler(is, encoding, handler);

        try {
            // A failure to close is logged and does not discard the links already collected.
            is.close();
        } catch (IOException ex) {
            Logger.getLogger(PageFeedLinksSAXExtractor.class.getName()).log(Level.SEVERE, null, ex);
        }

        return handler.getTypeflinks();
    }

    /**
     * Deals with relative URIs like "../../x", returns the result, or "" if
     * malformed
     */
    public static String getAbsoluteValueOf(String feedLink, String basePath, URL pageURL) {

        String feedLinkString = "";
        URL baseURL = null;

        try {
            // A non-empty base path takes precedence over the page URL; if it is malformed, the
            // method gives up rather than falling back to the page URL.
            if (basePath != null && !basePath.isEmpty()) {
                baseURL = new URL(basePath);
            }
        } catch (MalformedURLException ex) {
            LOG.info("feedLink couldn't been formed: MalformedURLException for  baseURL=" + baseURL);
            return feedLinkString;
        }
        if (baseURL == null) {
            baseURL = pageURL;
        }

        try {
            // If feedLink is already absolute, its own scheme and host win and the base is
            // ignored.
            URL constructedfeedLink = new URL(baseURL, feedLink);
            feedLinkString = constructedfeedLink.toString();
        } catch (MalformedURLException mex) {
            LOG.info("feedLink couldn't been formed: MalformedURLException for  baseURL=" + baseURL
                    + ", feedLink=" + feedLink);
        }

        return feedLinkString;
    }

    @Override
    protected void createInputSchema() {
        // prefers "textEncoding" from baseline
        addFeatureToInputSchema("baseline", "textEncoding", String.class);
        addFeatureToInputSchema("content", "content", byte[].class);
        addExpectedParameter("sourcedbUrl", String.class.getName());
        addExpectedParameter("sourcedbCluster", String.class.getName());
        addExpectedParameter("sourcedbCredentials", String.class.getName());
    }

    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema(FEED_LINKS_FEATURE, StringArrayWritable.class.getName());

    }


    /**
     * Per-page SAX callback that is built fresh for every page, so its sets never mix links from
     * different pages.
     */
    private static class MyHandler extends DefaultHandler {

        private URL pageURL;
        final HashSet<String> typeflinks = new HashSet<String>();
        /**
         * Holds at most one entry, the first base href seen, which may be null when that base
         * element has no href attribute.
         */
        final HashSet<String> basePaths = new HashSet<String>();

        MyHandler(String key) throws MalformedURLException {

            pageURL = new URL(key);

        }

        @Override
        public void startElement(String namespaceURI,
                                 String lname,
                                 String qname,
                                 Attributes attrs) {
            // Element names are compared exactly against the qualified name, so "BASE" or "Link"
            // is not matched.
            if (qname.equals("base") && attrs != null) {
                /** <base href="baseurl"> */
                if (basePaths.isEmpty()) {
                    basePaths.add(attrs.getValue("href"));
                }
            }

            /* Process only link feed */
            else if (qname.equals("link") && attrs != null) {
                /*
                 * <link rel="alternate" type="application/rss+xml" title="RSS"
                 * href="feedurl">
                 */

                String link = null;
                String type = attrs.getValue("type");

                // Only the type attribute decides, matched exactly and case-sensitively; rel is
                // not checked.
                if (type != null && (type.equals("application/rss+xml")
                        || type.equals("application/rdf+xml") || type.equals("application/atom+xml"))) {
                    // <link> has feed
                    link = attrs.getValue("href");
                }

                if (link != null) {
                    // A base element affects only links that come after it in the document;
                    // earlier links resolve against the page URL, as does a base without href,
                    // because getFirst then returns null.
                    String fullLink = getAbsoluteValueOf(link, Iterables.getFirst(basePaths, null), pageURL);
                    // An empty string marks a link that could not be resolved, so it is dropped.
                    if (!fullLink.isEmpty()) {
                        typeflinks.add(fullLink);
                    }
                }
            }

        }

        /**
         * Returns the live set, not a copy.
         */
        public HashSet<String> getTypeflinks() {
            return typeflinks;
        }
    }
}
