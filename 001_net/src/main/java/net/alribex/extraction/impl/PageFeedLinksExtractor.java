/*
 * Collects the feed links declared in a page's link elements and outputs them as absolute URLs,
 * under the same feature name that PageFeaturesExtractor reads. extract parses the stored content
 * into a DOM document and lets FeedLink decide, for each link element, whether it yields a link
 * value. Each value is resolved against the first base element's href or, failing that, the page
 * URL. The set is emitted only when it is not empty.
 */
package net.alribex.extraction.impl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

import net.alribex.extraction.util.DocumentUtil;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.forest.feeds.FeedLink;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.impl.StringArrayWritable;

import org.apache.hadoop.conf.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PageFeedLinksExtractor extends Extractor
{
    public static final String FEED_LINKS_FEATURE = "feedLinks";

    /**
     * Shared instance obtained once at construction and used for every page.
     */
    private final DocumentUtil documentUtil;

    public PageFeedLinksExtractor(final String name, final Configuration config)
    {
        super(name, config);
        documentUtil = DocumentUtil.getInstance();
    }

    @Override
    public ExtractionResult extract(final ResourceVersion webpage) throws ExtractionException
    {
        final ExtractionResult results = new ExtractionResult(getOutputSchema());

        HashSet<String> feedLinks = parsePageForFeedLinks(webpage);
        // A page without feed links gets no feature at all, not an empty array.
        if (feedLinks.size() > 0)
        {
            String[] linkList = feedLinks.toArray(new String[0]);
            StringArrayWritable linksFeature = new StringArrayWritable(linkList);
            results.addFeature(new Feature(FEED_LINKS_FEATURE, linksFeature));
        }

        return results;
    }

    /**
     * Parses the page and collects the absolute URLs of its feed links.
     */
    private HashSet<String> parsePageForFeedLinks(ResourceVersion webpage) throws ExtractionException
    {
        HashSet<String> typeflinks = new HashSet<String>();
        try
        {
            // Content is read through the killable stream wrapper; a malformed page key surfaces
            // as MalformedURLException, rethrown as ExtractionException.
            Document document = documentUtil.getDocument(getKillableInputStream(webpage.getContentAsInputStream()));
            URL pageURL = new java.net.URL(webpage.getKey());
            NodeList links = document.getElementsByTagName("link");
            for (int i = 0; i < links.getLength(); i++)
            {
                Node link = links.item(i);
                // getting the href link from XML
                FeedLink fl = new FeedLink(link);
                String linkval = fl.getLink();
                if (linkval != null)
                {
                    // The base path is looked up again for each link but always yields the same
                    // value for a given document.
                    String basePath = getBasePath(document);
                    try
                    {
                        // For a page at /blog/post with no base element, "feed.xml" resolves to
                        // /blog/feed.xml on the same host; a link that cannot be resolved is
                        // dropped.
                        String absoluteLink = getAbsoluteValueOf(linkval, basePath, pageURL);
                        typeflinks.add(absoluteLink);
                    }
                    catch (MalformedURLException ex)
                    {
                        // unresolvable link: skipped, the other links are kept
                    }
                }
            }
            return typeflinks;
        }
        catch (MalformedURLException ex)
        {
            throw new ExtractionException(ex);
        }
        catch (IOException ex)
        {
            throw new ExtractionException(ex);
        }
    }

    /**
     * An empty or malformed basePath falls back to pageURL, and standard java.net.URL relative
     * resolution is then applied to the link.
     */
    public String getAbsoluteValueOf(String feedLink, String basePath, URL pageURL) throws MalformedURLException
    {

        URL baseURL = null;
        try
        {

            if (basePath != null && !basePath.isEmpty())
            {
                baseURL = new URL(basePath);
            }
        }
        catch (MalformedURLException ex)
        {
            // invalid base: the page URL is used instead
        }
        if (baseURL == null)
        {
            baseURL = pageURL;
        }
        return new URL(baseURL, feedLink).toString();
    }

    /**
     * Returns the href of the first base element, or an empty string when there is no base element
     * or it lacks an href.
     */
    private String getBasePath(Document doc)
    {
        NodeList bases = doc.getElementsByTagName("base");
        String basePath = "";
        if (bases != null && bases.getLength() > 0)
        {
            Node href = bases.item(0).getAttributes().getNamedItem("href");
            if (href != null)
            {
                basePath = href.getNodeValue();
            }
        }
        return basePath;
    }

    @Override
    protected void createInputSchema()
    {
        addFeatureToInputSchema(PageFeaturesExtractor.HBASE_CONTENT, PageFeaturesExtractor.HBASE_CONTENT, byte[].class);
        addExpectedParameter("sourcedbUrl", String.class.getName());
        addExpectedParameter("sourcedbCluster", String.class.getName());
        addExpectedParameter("sourcedbCredentials", String.class.getName());
    }

    @Override
    protected void createOutputSchema()
    {
        addFeatureToOutputSchema(FEED_LINKS_FEATURE, StringArrayWritable.class.getName());
    }
}
