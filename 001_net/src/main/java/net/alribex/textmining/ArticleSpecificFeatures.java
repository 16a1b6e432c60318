/*
 * Collects page-level features of an HTML article (anchor text, title, link count and structural
 * pattern counts) and offers helpers that turn an article stream into plain text. The stream and
 * its character encoding live in the is and encoding fields. Either the stream constructor sets
 * them, with UTF-8, or urlProcessingForStream does, by opening a URL and detecting the encoding.
 * setArticleFeatures must run after one of these: it parses the stream into a DOM through
 * DocumentUtil, walks it with an HtmlPageFeaturesVisitor and copies the visitor's results into the
 * fields the getters read. getTextContentOf, getArticleOf and getBoilerpipeContent work on a
 * stream passed in and leave that state alone.
 */
package net.alribex.textmining;

import com.google.common.collect.Multiset;

import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.TextDocument;
import de.l3s.boilerpipe.extractors.ArticleExtractor;
import de.l3s.boilerpipe.sax.BoilerpipeSAXInput;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Level;

import net.alribex.extraction.util.DocumentUtil;
import net.alribex.extraction.util.TextEncodingDetection;
import net.alribex.extraction.util.document.HtmlPageFeaturesVisitor;
import net.alribex.extraction.util.document.TextContentExtractionVisitor;
import net.alribex.extraction.util.document.TitleExtractionVisitor;
import net.alribex.extractor.ExtractionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ArticleSpecificFeatures {

    private String anchorsText;
    private String articleTitle;
    private int nbLinks;
    private Multiset<String> structuralPatterns;
    /**
     * Encoding used when none is given, or when detection leaves encoding null.
     */
    private static String DEFAULT_ENCODING = "UTF-8";
    private String encoding;
    /**
     * Stream read by setArticleFeatures; it stays null after the no-argument constructor until
     * urlProcessingForStream opens a URL.
     */
    InputStream is = null;
    private DocumentUtil docUtil;
    private static final Logger LOG = LoggerFactory.getLogger(ArticleSpecificFeatures.class);

    /**
     * Leaves is and encoding null, so urlProcessingForStream has to run before setArticleFeatures.
     */
    public ArticleSpecificFeatures() {
        docUtil = DocumentUtil.getInstance();
    }

    public ArticleSpecificFeatures(InputStream contentAsInputStream) {
        docUtil = DocumentUtil.getInstance();
        is = contentAsInputStream;
        encoding = DEFAULT_ENCODING;
    }

    /**
     * Marks the opened stream so that encoding detection can read up to 64 KiB plus one byte and
     * then reset to the start. If detection throws, encoding keeps its earlier value; if opening
     * the URL fails, is may stay null. In every case a null encoding ends as UTF-8.
     */
    private void urlProcessingForStream(String url) {              

        try {
            URL pageUrl = new URL(url);
            is = pageUrl.openStream();
            is.mark(64 * 1024 + 1);
            try {
                encoding = TextEncodingDetection.getEncoding(is);
                LOG.info("detected encoding= " + encoding);
            } catch (IOException ex) {
                LOG.warn("Could not detect text encoding: " + ex.getMessage());
            } finally {
                try {
                    // Rewinds to the mark so the parser later reads the page from its first byte;
                    // a failed reset becomes an unchecked exception.
                    is.reset();
                } catch (IOException e) {
                    throw new RuntimeException("Should never happen");
                }
            }

        } catch (IOException ex) {
            LOG.error("Error for: " + url, ex);
        }
        if (encoding == null) {
            encoding = DEFAULT_ENCODING;
        } 
    }

    /**
     * When parsing fails, the feature fields keep their earlier values (null and 0 for a new
     * instance). The stream is closed either way, so this works only once per stream.
     */
    public void setArticleFeatures() {
        Document doc = getDocumentFromStream();
        if (doc != null) {

            HtmlPageFeaturesVisitor visitor = new HtmlPageFeaturesVisitor();
            DocumentUtil.walkHTML(doc, visitor);
            anchorsText = visitor.getAnchors();
            LOG.info("\n\nanchorsText = " + visitor.getAnchors());
            nbLinks = visitor.getLinks().size();
            articleTitle = visitor.getTitle();
            LOG.info("\n\ntitle = " + visitor.getTitle());
            structuralPatterns = visitor.getStructuralPatterns();
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Feeds the stream through boilerpipe's SAX input and ArticleExtractor to get the main article
     * text. Parse or extraction failures are logged and give the empty string, and the stream is
     * not closed here.
     */
    public static String getArticleOf(InputStream contentStream) {
        InputSource is = new InputSource(contentStream);
        try {
            BoilerpipeSAXInput in = new BoilerpipeSAXInput(is);
            TextDocument doc = in.getTextDocument();
            return ArticleExtractor.INSTANCE.getText(doc);
        } catch (SAXException ex) {
            java.util.logging.Logger.getLogger(ArticleSpecificFeatures.class.getName()).log(Level.SEVERE, null, ex);
        } catch (BoilerpipeProcessingException ex) {
            java.util.logging.Logger.getLogger(ArticleSpecificFeatures.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }

    /**
     * Parses the specified input stream, interprets it as HTML, and runs
     * the given text and title visitors while walking the DOM.
     */
    private boolean saxTextExtract(InputStream is, String encoding,
            TextContentExtractionVisitor textVisitor, 
            TitleExtractionVisitor titleVisitor) throws ExtractionException {
        // Returns true on every normal path; failures reach the caller only as
        // ExtractionException.
        docUtil.runNodeVisitors(is, encoding, textVisitor, titleVisitor);
        return true; // All went fine
    }

    /**
     * Joins title and body text with one space, a null part becoming empty, so a missing title and
     * body "abc" give " abc". An ExtractionException gives the empty string, and the passed stream
     * is closed before returning in every case.
     */
    public String getTextContentOf(InputStream is) {
        String titleAndPlainText = "";

        TextContentExtractionVisitor textExtractor = new TextContentExtractionVisitor();
        TitleExtractionVisitor titleExtractor = new TitleExtractionVisitor();
        try {
            if (saxTextExtract(is, DEFAULT_ENCODING, textExtractor, titleExtractor)) {
                titleAndPlainText = (titleExtractor.getText() == null ? "" : titleExtractor.getText())
                         + " " + (textExtractor.getText() == null ? "" : textExtractor.getText());
            }
        } catch (ExtractionException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                //do nothing
            }
        }
        
        return titleAndPlainText;
    }

    /**
     * Same boilerpipe extraction as getArticleOf, returning the empty string on failure and
     * leaving the stream open.
     */
    public static String getBoilerpipeContent(InputStream contentStream) {
        InputSource is = new InputSource(contentStream);
        String article = "";
        try {
            BoilerpipeSAXInput in = new BoilerpipeSAXInput(is);
            TextDocument doc = in.getTextDocument();            
            article = ArticleExtractor.INSTANCE.getText(doc);
        } catch (SAXException ex) {
            java.util.logging.Logger.getLogger(ArticleSpecificFeatures.class.getName()).log(Level.SEVERE, null, ex);
        } catch (BoilerpipeProcessingException ex) {
            java.util.logging.Logger.getLogger(ArticleSpecificFeatures.class.getName()).log(Level.SEVERE, null, ex);
        }
        return article;
    }

    public String getAnchorsText() {
        return anchorsText;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public Multiset<String> getStructuralPatterns() {
        return structuralPatterns;
    }

    public int getNbLinks() {
        return nbLinks;
    }

    /**
     * Parses the held stream with the held encoding; an ExtractionException is reported on
     * standard output and turned into null, which setArticleFeatures checks for.
     */
    private Document getDocumentFromStream() {
        Document doc = null;
        try {
            doc = DocumentUtil.getInstance().getDocument(is, encoding);
        } catch (ExtractionException ex) {
            System.out.println("nothing can be done for this document.");
            return null;
        }

        return doc;
    }

    public static void main(String[] args) {
        String url = "http://edition.cnn.com/2014/01/29/world/meast/egypt-detained-journalists/index.html?hpt=hp_t3";
        ArticleSpecificFeatures process = new ArticleSpecificFeatures();
        process.urlProcessingForStream(url);
        process.setArticleFeatures();

        System.out.println("article=" + process.getArticleTitle());
    }
}
