/*
 * Gathers page-level features from a raw HTML stream for the classification extractor. The
 * constructor parses the stream as UTF-8, walks the resulting document with an
 * HtmlPageFeaturesVisitor, copies its anchors text, title, link count and structural patterns into
 * final fields, and closes the stream. Article text is handled apart from that: setArticleOf fills
 * the mutable article field, and the static getBoilerpipeContent returns the text without any
 * instance. Both run Boilerpipe's ArticleExtractor over a SAX parse of a second stream, since the
 * constructor has already consumed and closed the first one.
 */
package net.alribex.textmining.classification;

import com.google.common.collect.Multiset;

import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.TextDocument;
import de.l3s.boilerpipe.extractors.ArticleExtractor;
import de.l3s.boilerpipe.sax.BoilerpipeSAXInput;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import net.alribex.extraction.util.DocumentUtil;
import net.alribex.extraction.util.document.HtmlPageFeaturesVisitor;
import net.alribex.extractor.ExtractionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ArticleSpecificFeatures {

    /**
     * Null until setArticleOf succeeds, because the constructor never sets it.
     */
    private String article;
    private final String anchorsText;
    private final String articleTitle;
    private final int nbLinks;
    private final Multiset<String> structuralPatterns;

    private static final Logger LOG = LoggerFactory.getLogger(ArticleSpecificFeatures.class);


    public ArticleSpecificFeatures(InputStream contentStream){

        HtmlPageFeaturesVisitor visitor = new HtmlPageFeaturesVisitor();
        try {
            // A parse or walk failure is only logged, so the fields below still take whatever
            // values the visitor holds at that point.
            DocumentUtil.walkHTML(DocumentUtil.getInstance().getDocument(contentStream,"UTF-8"), visitor);
        } catch (ExtractionException ex) {
            java.util.logging.Logger.getLogger(ArticleSpecificFeatures.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
             // Close the content stream
             try {
                 // The stream is closed in finally, so any later article extraction needs a fresh
                 // stream from the caller.
                 contentStream.close();
             } catch (IOException ex) {
                 java.util.logging.Logger.getLogger(ArticleSpecificFeatures.class.getName()).log(Level.SEVERE, null, ex);
             }
         }
        anchorsText = visitor.getAnchors();
        LOG.info("\n\nanchorsText = " + visitor.getAnchors());
        // Only the number of links is kept, not the links themselves.
        nbLinks = visitor.getLinks().size();

        articleTitle = visitor.getTitle();
        LOG.info("\n\ntitle = " + visitor.getTitle() );

        structuralPatterns = visitor.getStructuralPatterns();

    }

    public void setArticleOf(InputStream contentStream) {

        // On a SAX or Boilerpipe failure the error is logged and article keeps its previous value.
        InputSource inputSource = new InputSource(contentStream);
        BoilerpipeSAXInput saxInput;
        try {
            saxInput = new BoilerpipeSAXInput(inputSource);
            TextDocument doc = saxInput.getTextDocument();
            article = ArticleExtractor.INSTANCE.getText(doc);
        } catch (SAXException ex) {
            java.util.logging.Logger.getLogger(ClassificationFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (BoilerpipeProcessingException ex) {
            java.util.logging.Logger.getLogger(ClassificationFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

     public static String getBoilerpipeContent(InputStream contentStream){

        InputSource inputSource = new InputSource(contentStream);
        BoilerpipeSAXInput saxInput;
        // Starts empty so that a failed parse returns an empty string rather than null, which the
        // extractor tests with isEmpty to decide whether to fall back to the stored text content.
        String article = "";
        try {
            saxInput = new BoilerpipeSAXInput(inputSource);
            TextDocument doc = saxInput.getTextDocument();
            article = ArticleExtractor.INSTANCE.getText(doc);
        } catch (SAXException ex) {
            java.util.logging.Logger.getLogger(ClassificationFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (BoilerpipeProcessingException ex) {
            java.util.logging.Logger.getLogger(ClassificationFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return article;
    }


    /**
     * @return the anchors text
     */
    public String getAnchorsText() {
        return anchorsText;
    }

    /**
     * @return the article title
     */
    public String getArticleTitle() {
        return articleTitle;
    }

    public Multiset<String> getStructuralPatterns() {
        return structuralPatterns;
    }

    public int getNbLinks() {
        return nbLinks;
    }

    public String getArticle() {
        return article;
    }

}
