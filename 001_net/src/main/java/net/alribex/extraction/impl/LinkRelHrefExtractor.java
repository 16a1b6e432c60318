package net.alribex.extraction.impl;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Extracts the href of a rel="canonical" link element found before the end of the head, as the
 * "linkRel" feature.
 */
public class LinkRelHrefExtractor extends Extractor {

    public final static String LINKREL_FEATURE = "linkRel";

    private Pattern linkRelPattern;
    private XPathFactory xpathFactory;
    private XPath xpath;
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db;

    public LinkRelHrefExtractor(String fname, Configuration conf) {
        super(fname, conf);

        // Matches each link element up to its first ">", with or without a self-closing slash;
        // getMatch writes every match back out as a self-closed element.
        linkRelPattern = Pattern.compile("(<link\\s[^>]*?)/?>");
        //<link rel="canonical" href="http://www.theguardian.com/lifeandstyle/the-running-blog/2014/oct/03/why-is-the-north-london-see-you-saw-dangerous?CMP=twt_a-lifeandstyle_b-gdnlifeandstyle" />
        xpathFactory = XPathFactory.newInstance();
        xpath = xpathFactory.newXPath();

        try {
            // parsed pages must not pull in external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            // If configuration fails, db stays null and getMatch2 fails on every call; getMatch
            // does not use db.
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(LinkRelHrefExtractor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     *
     * @param html
     * @return the canonical link href found before the end of the head, or null
     */
    public String getMatch(String html) {

        // Without "</head>" the whole document is searched.
        int index = html.indexOf("</head>");
        Matcher matcher = this.linkRelPattern.matcher(html);
        matcher.region(0, index < 0 ? html.length() : index);

        StringBuilder sb = new StringBuilder();
        // Wrapping the matches in one root element gives the XPath a single XML document; a match
        // that is not well-formed XML makes the parse fail and getValue return null.
        sb.append("<matches>");

        while (matcher.find()) {
            sb.append(matcher.group(1)).append("/>").append("\n");
        }
        sb.append("</matches>");
        //TODO: consider adding some ULTRA lightweight validation for link rel elements
        //called before adding them to the cluster
        return getValue(sb.toString());

    }

    /**
     * Parses the head with the configured builder instead of the regex. When "</head>" is absent,
     * indexOf returns -1 and substring(0, 6) keeps only the first six characters. Any failure is
     * logged and null is returned.
     */
    public String getMatch2(String html) {

        String ret = null;
        try {
            Document document = db.parse(new InputSource(new StringReader(html.substring(0, html.indexOf("</head>") + 7))));
            String val = (String) xpath.evaluate("//head/link[@rel='canonical']/@href", document, XPathConstants.STRING);
            ret = val;
        } catch (Exception ex) {
            Logger.getLogger(LinkRelHrefExtractor.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage());
        }
        return ret;
    }

    public String getValue(String linkRel) {

        String ret = null;

        try {

            InputSource s = new InputSource(new StringReader(linkRel));
            // With several canonical links, a string XPath result is the href of the first one in
            // document order.
            String val = (String) xpath.evaluate("//link[@rel='canonical']/@href", s, XPathConstants.STRING);

            // An empty href counts as not found, so null is returned.
            if (!val.isEmpty()) {
                ret = val;
            }
        } catch (Exception ex) {
            Logger.getLogger(LinkRelHrefExtractor.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage());
        }
        return ret;
    }

    @Override
    public ExtractionResult extract(ResourceVersion rv) throws ExtractionException {

        ExtractionResult result = new ExtractionResult(getOutputSchema());

        //XXX: check that size is not TOO BIG. In case it is, log it as warning in logger
        //and consider disabling this Extractor.
        String html = new String(rv.getContent());

        String linkRel = getMatch(html);

        //This is NOT an error, if a document does not contain <head> elements, or does
        //not  contain an <link rel="canonical" href="..."/> header, it can happen
        //that linkRel is null.
        if (linkRel != null) {
            Feature linkRelFeature = new Feature(LINKREL_FEATURE, linkRel);
            result.addFeature(linkRelFeature);
        }
        return result;
    }

    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema(LINKREL_FEATURE, String.class.getCanonicalName());
    }

    @Override
    public boolean withTimeOut() {
        //No waiting no phantom
        return false;
    }

    public static void main(String[] args) {

        String txt = " <head> <link rel=\"canonical\" href=\"...\" />  \n <link rel=\"canonical\" href=\"...1\" /> some tja oasi oasi osa osi</head>";
        String txt2 = "";
        LinkRelHrefExtractor le = new LinkRelHrefExtractor("aaa", new Configuration());

        // An empty string has no "</head>", so the region covers the whole (empty) input and the
        // result is null.
        String match = le.getMatch(txt2);
        System.out.println("match : " + match);

    }
}
