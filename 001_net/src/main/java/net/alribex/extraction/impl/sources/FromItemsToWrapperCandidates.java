/*
 * Turns a feed's entries into wrapper candidates. It records each entry's metadata and derives a
 * page id by cutting the query or fragment off the link. It then fetches those pages, parses each
 * body into a cleaned TagNode with a structural fingerprint, and feeds terms from titles,
 * descriptions or body text into a TfIdf instance. prepareObjectsInPages must run first, because
 * it fills urlList, objects, urlMappings, tagnodes and the TfIdf context;
 * prepareSignificantPatterns then pairs each parsed page's weighted terms with its text-bearing
 * nodes. Several outcomes, including a comment feed with a single page, are reported by throwing
 * ExtractionException with a fixed message.
 */
package net.alribex.extraction.impl.sources;

import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndPerson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;

import net.alribex.extraction.util.TextEncodingDetection;
import net.alribex.extractor.ExtractionException;
import net.alribex.forest.technique.SignificantNodeElements;
import net.alribex.forest.technique.SignificantPageElements;
import net.alribex.forest.util.HtmlToXml;
import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.io.http.AsyncHttpFetcher;
import net.alribex.ir.TfIdf;
import net.alribex.textmining.nlp.StemWithTerms;
import net.alribex.textmining.nlp.TermsProcessing;
import net.alribex.wrappers.structure.CommonStructureFingerprint;
import net.alribex.wrappers.structure.ItemsFingerprint;

import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class FromItemsToWrapperCandidates {

    /** The fetched. */
    private Map<String, byte[]> fetched;

    /** The item objects, by item url. */
    private final HashMap<String, ItemObject> objects;

    /** The tagnodes. */
    private final HashMap<String, TagNode> tagnodes;

    /** The xml docs fingerprints. */
    private final HashSet<String> fingerprints;

    /**
     * Turns text into stems with their surface terms; it is also passed to SignificantPageElements
     * and to per-source keyword computation.
     */
    private final TermsProcessing tp;

    /**
     * Accumulates the terms of each page id registered by processKeywords and later yields
     * per-page weighted terms and per-source keywords.
     */
    private final TfIdf tfIdf;

    /**
     * When true, the page body text is the term source for each page; when false, the item title
     * plus description is.
     */
    private final boolean keywordsSource;

    /**
     * Upper bound on keywords, passed both to TfIdf scoring and to the single-page signifier path.
     */
    private final int maxNbOfKeywds;

    /**
     * Page ids to fetch, that is item links with the query or fragment removed; since this is a
     * set, items sharing a page id cause one fetch.
     */
    private final HashSet<String> urlList;

    /**
     * Maps each item link to its page id, joining objects (keyed by full link) with tagnodes and
     * fetched content (keyed by page id).
     */
    private final HashMap<String, String> urlMappings;

    /**
     * Enables the single-page shortcut in processItemPages and lets computeSignifiers return
     * quietly when too few pages have terms.
     */
    boolean isCommentFeed = false;
    /**
     * Number of pages that contained an article element during createPatternsBasedOn; it is never
     * reset, so it adds up over repeated calls of prepareSignificantPatterns.
     */
    int articlePatternsInMarkup = 0;


    /**  HashMap where the key is the pageId of a page, and the value a structured object
     * containing important page elements for the wrapper generation. */
    HashMap<String, SignificantNodeElements> pageWrapperCandidates;

    /** The Constant LOG. */
    private final static Logger LOG = LoggerFactory
            .getLogger(FromItemsToWrapperCandidates.class);

    /** The encoding. */
    private final static String DEFAULT_ENCODING = "UTF-8";

    /**
     * Instantiates a new extracts wrapper.
     *
     * @param maxNbOfKeywords the max nb of keywords
     */
    public FromItemsToWrapperCandidates(TermsProcessing _tp, String encoding,
                                        int maxNbOfKeywords, boolean _keywordsSource, boolean _isCommentFeed) {

        tp = _tp;
        keywordsSource = _keywordsSource;
        isCommentFeed = _isCommentFeed;
        this.maxNbOfKeywds = maxNbOfKeywords;
        this.urlList = new HashSet<String>();
        this.fetched = new HashMap<String, byte[]>();
        this.objects = new HashMap<String, ItemObject>();
        this.tagnodes = new HashMap<String, TagNode>();
        this.tfIdf = new TfIdf();

        this.pageWrapperCandidates = new HashMap<String, SignificantNodeElements>();

        this.urlMappings = new HashMap<String, String>();

        this.fingerprints = new HashSet<String>();

    }

    /**
     * Replaces fetched with the fetcher's result for urlList, capped at maxNbSamplePages. On
     * IOException or InterruptedException it only logs, so fetched keeps its previous contents (an
     * empty map after construction) and processItemPages then counts those pages as problems.
     */
    private void asyncFetchPages(AsyncHttpFetcher fetcher, int maxNbSamplePages){

        LOG.info("In AsyncFetcher :: fetch " + maxNbSamplePages);
        try {
            fetched = fetcher.fetch(urlList, maxNbSamplePages);
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(ActiveSourceFeedDetector.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            java.util.logging.Logger.getLogger(ActiveSourceFeedDetector.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    public void iterateOnFeedEntries(List<SyndEntry> entries) throws ExtractionException {


        // Entries without a link are skipped entirely; a repeated link overwrites the earlier
        // ItemObject and its mapping.
        for (SyndEntry entry : entries) {

            String itemUrl = entry.getLink();

            if(itemUrl != null){
                String pageId = getPageId(itemUrl);

                if (!urlList.contains(pageId)) {
                    urlList.add(pageId);
                }

                urlMappings.put(itemUrl, pageId);

                Date publish = entry.getPublishedDate();
                String itemTitle = entry.getTitle();
                String itemDescription;

                // A NullPointerException here, for instance from an entry with no description,
                // yields an empty description instead of failing the whole loop.
                try{
                    itemDescription = TermsProcessing.getHtmlStripped(entry.getDescription().getValue());
                } catch(NullPointerException npex){
                    itemDescription = "";
                }

                // Authorship and content are flattened to plain strings, so later steps only see
                // text.
                ItemObject object = new ItemObject(itemUrl, itemTitle, itemDescription,publish,
                        getItemAuthorship(entry.getAuthor(), entry.getAuthors()),
                        getContentEncoded(entry.getContents())
                );

                objects.put(itemUrl, object);

            }

        }
    }

    /**
     * Reduces the set of distinct page fingerprints gathered by addToFingerprints to one
     * source-level fingerprint; this is only meaningful after processItemPages has run.
     */
    public String getSourceFingerprint(){

        return CommonStructureFingerprint.findMinGenericFingerprint(fingerprints);

    }

    /**
     * Tries to remove the params at the end of a url.
     * Checks if the url has the format expected.
     *
     * @param pageUrl the page url
     * @return the page id
     */
    private String getPageId(String pageUrl) throws ExtractionException {

        // Stays null when the URL has neither '?' nor '#', which makes the URL constructor below
        // fail and the original URL be returned unchanged.
        String newUrl = null;

        try {

            if (pageUrl.contains("?")) {
                int idxOfQuery = pageUrl.indexOf("?");
                newUrl = pageUrl.substring(0, idxOfQuery);
            } else if (pageUrl.contains("#")) {
                int idxOfFragment = pageUrl.indexOf("#");
                newUrl = pageUrl.substring(0, idxOfFragment);
            }

            URL u;

            // A shortened string that is not an absolute URL, such as "/p" from "/p?id=3", is also
            // rejected here, and the original link is kept as the page id.
            try {

                u = new URL(newUrl);

            } catch (Exception mex) {

                return pageUrl;
            }

            return u.toString();

        } catch (Exception ex) {

            LOG.info("WrongAccessToIndex for " + pageUrl);

            throw new ExtractionException("WrongAccessToIndex");
        }

    }


    /**
     * The order is fixed: entries must fill urlList before the fetch, and the fetch must finish
     * before pages are parsed and terms are registered.
     */
    public void prepareObjectsInPages(List<SyndEntry> entries, AsyncHttpFetcher fetcher,
                           int maxNbSamplePages, int minNbSamplePages)
            throws ExtractionException{

        iterateOnFeedEntries(entries);

        asyncFetchPages(fetcher, maxNbSamplePages);

        processItemPages(minNbSamplePages);

    }


    /**
     * Returns creator when it is non-empty. Otherwise, if a creators list exists, it returns the
     * name and URI of the last person in that list joined by a space, with a missing name or URI
     * as an empty string. For creator null and persons [A with uri u, B with no uri] the result is
     * "B "; with both creator and creators null it is "".
     */
    private String getItemAuthorship(String creator, List<SyndPerson> creators) {

        String authorship = "";
        String creatorsInfo = "";

        if (creators != null)
            for (SyndPerson person : creators) {
                String personName = (person.getName() == null) ? "" : person
                        .getName();
                String personUri = (person.getUri() == null) ? "" : person
                        .getUri();

                creatorsInfo = personName + " " + personUri;

            }

        authorship += ((creator == null || creator.isEmpty()) ? ((creators == null) ? ""
                : creatorsInfo)
                : creator);

        return authorship;
    }

    /**
     * Joins the values of all content parts in list order, then strips HTML from the joined
     * string; an empty list passes an empty string to getHtmlStripped.
     */
    private String getContentEncoded(List<SyndContentImpl> contents) {

        String contentEncoded = "";

        for (Iterator<SyndContentImpl> dataIt = contents.iterator(); dataIt
                .hasNext();) {

            contentEncoded += dataIt.next().getValue();

        }

        contentEncoded = TermsProcessing.getHtmlStripped(contentEncoded);

        return contentEncoded;
    }


    /**
     * Process the fetched content, to prepare for the next phase.
     *
     * @param minNbSamplePages
     * @throws ExtractionException
     */
    private void processItemPages(int minNbSamplePages) throws ExtractionException {

        // nbOfPages counts every page id, including ones already in tagnodes. countProblems only
        // counts pages whose content is missing or whose cleaned body is null; pages failing with
        // IOException or ExtractionException are logged but not counted as problems.
        int nbOfPages = urlList.size();
        int countProblems = 0;

        for (String pageId : urlList) {

            // Pages already present in tagnodes are not parsed again.
            if (tagnodes.get(pageId) == null) {

                if (fetched.get(pageId) == null) {
                    countProblems++;
                    continue;
                }

                byte[] content = fetched.get(pageId);

                ByteArrayInputStream bis = new ByteArrayInputStream(content);

                if (bis != null) {

                    HtmlToXml dp = new HtmlToXml();

                    try {

                        // The detected encoding drives both the HTML parse and, through
                        // addToFingerprints, the XML conversion, where null falls back to UTF-8.
                        String pageEncoding = TextEncodingDetection.getEncoding(content);

                        dp.setXmlDocument(bis, pageEncoding);

                        TagNode bodyRoot = dp.getCleanedBody();

                        if (bodyRoot != null) {

                            tagnodes.put(pageId, bodyRoot);
                            LOG.info("\nusing candidate pageId=" + pageId);

                            addToFingerprints(pageId, bodyRoot, pageEncoding);

                        } else {

                            LOG.info("Body root is null for " + pageId);

                            countProblems++;

                        }

                    } catch (IOException e) {
                        LOG.info(e.getMessage() + ": cause --> IOException for " + pageId);

                    } catch (ExtractionException e) {
                        LOG.info(e.getMessage() + ": cause --> ExtractionException for " + pageId);

                    }

                }

            }

        }

        // Throws only when every page failed; with an empty urlList both counts are 0, so that
        // case throws too.
        if (nbOfPages == countProblems) {
            LOG.info("All pages have problems with the retrieval of their content.");
            throw new ExtractionException("NotEnoughCandidates");
        }

        String signifiersSource = "";

        // For a comment feed with exactly one parsed page, the text of all items is pooled into
        // one term source for that page and single-page signifiers are prepared. The method then
        // ends by throwing CommentFeedDirectExtraction, so the per-item loop and computeSignifiers
        // are not reached.
        if(isCommentFeed) {

            if(tagnodes.size()==1){

                for(String pageUrl : objects.keySet()){
                    ItemObject itemObj = objects.get(pageUrl);
                    LOG.info("\nItemObject :: pageUrl=" + pageUrl
                            + "  ---> title=" + itemObj.getTitle() +
                            "\n---> " + itemObj.getDescription() +
                            "\n--- >" + itemObj.getContent()
                    );

                    signifiersSource += itemObj.getTitle() + " "
                            + itemObj.getDescription() + " " + itemObj.getContent();
                }

                // With exactly one parsed page, its tagnodes key is taken as that page.
                // The single tagnodes entry identifies the parsed page.
                String url = tagnodes.keySet().iterator().next();
                LOG.info("Only one page -- >"+url+" --  prepareSinglePageSignifiers (special tfidf) :: ");

                processKeywords(url, signifiersSource);
                tfIdf.prepareSinglePageSignifiers(url, maxNbOfKeywds);

                throw new ExtractionException("CommentFeedDirectExtraction");
            }

        }


        // Each item is joined to its page through urlMappings, and items whose page did not parse
        // are skipped. signifiersSource is reassigned per item here, not accumulated.
        for (String pageFullUrl : objects.keySet() ) {

            String pageId = urlMappings.get(pageFullUrl);

            ItemObject itemObj = objects.get(pageFullUrl);

            if (tagnodes.get(pageId) != null) {
                String bodyText = tagnodes.get(pageId).getText().toString();

                if (!keywordsSource) {
                    signifiersSource = itemObj.getTitle()+" "+itemObj.getDescription();
                } else {
                    signifiersSource = bodyText;
                }

                processKeywords(pageId, signifiersSource);

            }

        }

        // The rethrown exception carries only the message, so callers still see texts such as
        // "NotEnoughValidItems", but the original cause is not attached.
        try {
            computeSignifiers(minNbSamplePages);

        } catch(ExtractionException e){
            throw new ExtractionException(e.getMessage());
        }

   }



    /**
     * Adds the to fingerprints.
     *
     * @param pageId the page id
     * @param bodyRoot the body root
     */
    private void addToFingerprints(String pageId, TagNode bodyRoot, String encoding) {

        // Any of the four caught failures leaves the fingerprint null, so the page stays in
        // tagnodes but adds nothing to fingerprints. Because fingerprints is a set, identical
        // fingerprints from several pages collapse into one.
        String pageFingerprint = null;

        if(encoding==null)
            encoding = DEFAULT_ENCODING;

        try {
            pageFingerprint = ItemsFingerprint.extractFingerprintForItem(
                    pageId, HtmlToXml.getDocumentFromNode(bodyRoot, encoding));
        } catch (SAXException ex) {
            LOG.info("in page " + pageId + " -->  " + ex.getMessage());
        } catch (IOException ex) {
            LOG.info("in page " + pageId + " -->  " + ex.getMessage());
        } catch (ParserConfigurationException ex) {
            LOG.info("in page " + pageId + " -->  " + ex.getMessage());
        } catch (ExtractionException ex) {
            LOG.info("in page " + pageId + " -->  " + ex.getMessage());
        }

        if (pageFingerprint != null) {
            LOG.info("**sample Fingerprint="+pageFingerprint);
            fingerprints.add(pageFingerprint);
        } else {
            LOG.info("diagnostic for pageId="+pageId+", as it has null fingerprint.");
        }

    }

    /**
     * Compute TFIDF scores and prepare the most significant terms (signifiers) for each article.
     *
     * @param minNbPages the min nb pages
     */

    private void computeSignifiers(int minNbPages) throws ExtractionException{

        // Compares the number of pages with registered terms against minNbPages. With a minimum of
        // 3 and two valid pages, a normal feed throws NotEnoughValidItems, while a comment feed
        // returns without computing any scores.
        int nbValidItems = tfIdf.getValidPagesWithTerms();

        if (nbValidItems >= minNbPages) {

            tfIdf.computeTfIdfScores(maxNbOfKeywds);

            LOG.info("how many pages with different content = " + tfIdf.nbPagesWithDifferentContents());


        } else {

            if(!isCommentFeed) {

                LOG.info("nb of validPagesWithTerms= " + nbValidItems + " < MIN_NB_SAMPLE_PAGES. " +
                        "Not enough valid items to trigger wrapperGen.");
                throw new ExtractionException("NotEnoughValidItems");

            }

        }

    }


    /**
     * Registers the stems of signifiersSource under pageId in tfIdf. Blank text is only logged,
     * and an empty stem map is not registered. A NullPointerException from term processing is
     * caught and its cause printed, leaving the page without terms.
     */
    private void processKeywords(String pageId, String signifiersSource){

        HashMap<String, ArrayList<String>> forTfIdfTerms = null;

        if(!signifiersSource.trim().isEmpty() ) {

            try{

                forTfIdfTerms = tp.getStemsWithAssociatedTerms(signifiersSource);

                if(forTfIdfTerms.size()>0){
                    tfIdf.setDocTermsToContext(pageId, forTfIdfTerms);

                }

            } catch(NullPointerException ex){
                System.out.println(ex.getCause());
            }

        } else {

            LOG.info("!SignifiersSource (title/description/bodyText) is empty for " + pageId);

        }

    }



    /**
     * Create a pattern based on prepared significant terms, and structural information
     * about a page.
     *
     * @param actualPage
     * @param body
     * @param signifiers
     */
    private void createPatternsBasedOn(String actualPage, TagNode body,
                                       LinkedHashSet<StemWithTerms> signifiers) {

        try {

            // All stems and terms of the page come from tfIdf, while signifiers holds its weighted
            // terms; both are matched against the text-bearing nodes below.
            HashMap<String, ArrayList<String>> allTermsOfDoc= tfIdf.getAllTermsOfDoc(actualPage);

            // Counts the page once when it contains any article element anywhere under the body.
            Object[] articleNodes = body.evaluateXPath("//article");
            if(articleNodes.length>0){
                articlePatternsInMarkup++;
            }

            // Selects every element that has at least one direct text child, as the nodes a
            // wrapper pattern can point to.
            Object[] textualNodes = body.evaluateXPath("//*[text()]");

            SignificantPageElements spe =
                    new SignificantPageElements(
                            textualNodes,
                            allTermsOfDoc,
                            signifiers,
                            tp, true);

            // Only pages reaching this line get an entry; an XPatherException leaves the page out
            // of pageWrapperCandidates.
            pageWrapperCandidates.put(actualPage, spe);

        } catch (XPatherException ex) {
            java.util.logging.Logger.getLogger(ActiveSourceFeedDetector.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * True once at least one page processed by createPatternsBasedOn had an article element.
     */
    public boolean areArticlePatternsInMarkup(){
        return articlePatternsInMarkup>0 ? true : false;
    }


    /**
     * Locate the structural patterns for a page, if it has qualified signifiers.
     * Returns the updated count of pages with no signifiers.
     */
    private int createStructuralPatternsForPage(String pageId, TagNode body, int pagesWithNoSignifs){

        // A null or empty weighted-term set counts the page as having no signifiers and builds no
        // pattern. The counter is returned because Java passes the int by value.
        LinkedHashSet<StemWithTerms> signifiers =
                    tfIdf.getAllWeightedTermsOfDoc(pageId);

        if (signifiers!=null && !signifiers.isEmpty()) {

            createPatternsBasedOn(pageId, body, signifiers);

        } else {

            pagesWithNoSignifs++;

            LOG.info("Page with no signifiers :: " + " " + pageId);

        }

        return pagesWithNoSignifs;

    }

    /**
     * Builds patterns for every parsed page, so it needs processItemPages and its TfIdf scoring to
     * have run first. It throws NoSignifiersInPages when no page has signifiers, which also
     * happens when tagnodes is empty. The result tells whether any page used article markup.
     */
    public boolean prepareSignificantPatterns() throws ExtractionException {

        int pagesWithNoSignifs = 0;

        int totalNbPages = tagnodes.size();
        if(tagnodes.size()==1){
            LOG.info("prepareSignificantPatterns for one single Web page :: comment feed. ");
        }

        for(String pageRef : tagnodes.keySet()){

            TagNode bodyRoot = tagnodes.get(pageRef);

            pagesWithNoSignifs = createStructuralPatternsForPage(pageRef, bodyRoot, pagesWithNoSignifs);

        }

        if (totalNbPages == pagesWithNoSignifs) {
            LOG.info("All pages don't have signifiers.");
            throw new ExtractionException("NoSignifiersInPages");
        }

        if(articlePatternsInMarkup>0)
            return true;


        return false;

    }

    /**
     * Returns the internal map itself, so changes made by the caller show up here.
     */
    public HashMap<String, SignificantNodeElements> getSignificantPatterns(){
        return pageWrapperCandidates;
    }

    /**
     * Delegates to tfIdf, so the result reflects only the pages registered through
     * processKeywords.
     */
    public KeyInfoList getSourceKeywords(int maxKeywdsPerSource) {

        return tfIdf.computePerSourceKeywords(maxKeywdsPerSource, tp);

    }

    /**
     * Keyed by full item link, not by page id; urlMappings converts between the two.
     */
    public HashMap<String, ItemObject> getItemsMetadata(){
        return objects;
    }

    public HashMap<String, String> getUrlMappings(){
        return urlMappings;
    }


}
