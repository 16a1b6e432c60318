package net.alribex.forest.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.alribex.extractor.ExtractionException;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Cleans an HTML page into well-formed XML (HtmlCleaner) and keeps its body, in which every
 * element is marked with its depth-first position ("dfs", the body being 0) and its depth below
 * the body ("level"); wrapper XPaths and element identifiers rely on both.
 */
public class HtmlToXml {

    private static final String DEFAULT_ENCODING = "UTF-8";

    private TagNode cleanedBody;

    /**
     * Cleans the page read from is; a null encoding reads it as UTF-8. The body is null when the
     * page has none.
     *
     * @throws ExtractionException when there is no stream to read
     */
    public void setXmlDocument(InputStream is, String encoding) throws IOException, ExtractionException {
        if (is == null) {
            throw new ExtractionException("No content stream to clean");
        }
        HtmlCleaner cleaner = new HtmlCleaner(cleanerProperties());
        // A null encoding reads the stream as UTF-8.
        TagNode root = cleaner.clean(is, encoding == null ? DEFAULT_ENCODING : encoding);
        // Searches the whole tree and takes the first body element.
        cleanedBody = root.findElementByName("body", true);
        if (cleanedBody != null) {
            mark(cleanedBody, 0, 0);
        }
    }

    public TagNode getCleanedBody() {
        return cleanedBody;
    }

    /**
     * Numbers the subtree of node in depth-first order from dfs; returns the next free number.
     */
    private static int mark(TagNode node, int dfs, int level) {
        // Written as attributes, so they carry over into the serialized XML and the DOM built from
        // it, where DomElementIdentifier reads them.
        node.setAttribute("dfs", String.valueOf(dfs));
        node.setAttribute("level", String.valueOf(level));
        // The numbering is depth first. With a body whose first child has one child, the body is
        // 0, that child 1, its child 2, and the body's second child 3.
        int next = dfs + 1;
        for (TagNode child : node.getChildTags()) {
            next = mark(child, next, level + 1);
        }
        return next;
    }

    /**
     * Serializes the node as XML and parses that into a DOM document.
     */
    public static Document getDocumentFromNode(TagNode node, String encoding) throws IOException, SAXException, ParserConfigurationException {
        // the serializer needs properties that a cleaner has set up (tag infos)
        CleanerProperties props = new HtmlCleaner(cleanerProperties()).getProperties();
        String xml = new SimpleXmlSerializer(props).getAsString(node, encoding == null ? DEFAULT_ENCODING : encoding);
        // The encoding only shapes the serialized string; parsing reads it back from characters.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static CleanerProperties cleanerProperties() {
        CleanerProperties props = new CleanerProperties();
        // Comments and declarations are dropped, so the serialized node parses as a single XML
        // element.
        props.setOmitComments(true);
        props.setOmitXmlDeclaration(true);
        props.setOmitDoctypeDeclaration(true);
        props.setNamespacesAware(false);
        props.setAdvancedXmlEscape(true);
        props.setTranslateSpecialEntities(true);
        props.setRecognizeUnicodeChars(true);
        return props;
    }
}
