/*
 * Extractor that converts each resource's HTML into an XML DOM with JTidy and fills four fixed
 * features (title, image URL, photographer, description) using XPath queries passed as parameters
 * named after the feature plus "XPath". provideExpressions compiles the queries into
 * featureExpressions. extract then evaluates each one to a single node and uses that node's text
 * as the value, and it also resolves the image value against the resource key into an absolute
 * URL. After extraction it prints one semicolon-separated line with the key and the features it
 * found, replacing semicolons inside values with underscores.
 */
package net.alribex.wrappers;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.tidy.Tidy;

public class ImageXPathExtractor extends Extractor {

    /**
     * Each constant is both an output feature name and, with "XPath" appended, the parameter
     * holding its query: "title" reads "titleXPath".
     */
    static final String TITLE_FEATURE = "title";
    static final String IMG_URL_FEATURE = "imgUrl";
    static final String PHOTOGRAPHER_FEATURE = "photographer";
    static final String DESCRIPTION_FEATURE = "description";
    
    private boolean compiled = false;
    private HashMap<String, XPathExpression> featureExpressions;

    public ImageXPathExtractor(String name, Configuration config) {
        super(name, config);
    }

    
    /*
     * The outputs for each web page:
     * "title", "imgUrl", "photographer", "description"
     */
    @Override
    public ExtractionResult extract(ResourceVersion resource)
            throws ExtractionException {
        
        InputStream is;
        
        try {
            
            // The content of the resource coming from HBase as input.
            is = resource.getContentAsInputStream();
            
        } catch (IOException e1) {
            throw new ExtractionException(e1);
        }

        // Tidy is set to report nothing and to emit XML, so the parsed DOM can be queried with
        // javax.xml.xpath; parseDOM receives null as output stream, so only the DOM is produced.
        Tidy tidy = new org.w3c.tidy.Tidy();
        tidy.setQuiet(true);
        tidy.setShowWarnings(false);
        tidy.setXmlOut(true);

        Document doc = tidy.parseDOM(is, null);

        try {
        	
            // The stream is closed after parsing; a failed close is turned into
            // ExtractionException, and the parsed document is dropped.
            is.close();
            
        } catch (IOException e1) {
        	
            throw new ExtractionException(e1);
        }

        ExtractionResult results = new ExtractionResult(getOutputSchema());

        // The expressions must exist before the loop; compiled is never set to true in this class,
        // so this rebuilds them on every call.
        provideExpressions();
        // node is declared outside the loop; an evaluation error resets it, so no feature takes
        // the previous feature's node.
        Node node = null;
        
        // Looking for every feature (with its corresponding XPath).
        for (Map.Entry<String, XPathExpression> featureXPath : featureExpressions.entrySet()) {
        	
            String feature = featureXPath.getKey();
            XPathExpression expr = featureXPath.getValue();
            
            try {
            	
            	/*
            	 * Getting the textual (value) node coming from the evaluation
            	 * of each XPath query.
            	 */
                node = (org.w3c.dom.Node) expr.evaluate(doc, XPathConstants.NODE);
                
            } catch (XPathExpressionException e) {
            	
                node = null;
                // The counter is named after the exception message, so different evaluation errors
                // are counted separately.
                addToHadoopCounter(e.getMessage(), 1);
            }

            // A feature whose query matched nothing, or failed, is left out of the results.
            if (node != null) {
            	
            	if(feature.equals(IMG_URL_FEATURE)){
            		
            		// Getting the absolute URL path normalised.
            		URL img = getAbsoluteURL(resource.getKey(), textOf(node).trim());
            		
            		// When no absolute URL can be built the image feature is left out entirely
            		// instead of keeping the raw text.
            		if (img != null) {
            			results.addFeature(new Feature(feature, img.toString()));
            		}
            		
            	} else {
            		
            		results.addFeature(new Feature(feature, textOf(node).trim()));      
            	}
            }
        }
        
        // The line reads key;title;photographer;description;imgUrl, and a missing feature drops
        // together with its separator, so later columns shift left. A key "a;b" is printed as
        // "a_b".
        System.out.print(resource.getKey().replace(';', '_'));
        
        if (results.getFeature(TITLE_FEATURE) != null) {
            System.out.print(";");
            // The cast holds because every value added above is a String.
            System.out.print(((String) results.getFeature(TITLE_FEATURE)
                    .getValue()).replace(';', '_'));
        }
        
        if (results.getFeature(PHOTOGRAPHER_FEATURE) != null) {
            System.out.print(";");
            System.out.print(((String) results.getFeature(PHOTOGRAPHER_FEATURE)
                    .getValue()).replace(';', '_'));
        }
        
        if (results.getFeature(DESCRIPTION_FEATURE) != null) {
            System.out.print(";");
            System.out.print(((String) results.getFeature(DESCRIPTION_FEATURE)
                    .getValue()).replace(';', '_'));
        }
        
        if (results.getFeature(IMG_URL_FEATURE) != null) {
            System.out.print(";");
            System.out.print(((String) results.getFeature(IMG_URL_FEATURE)
                    .getValue()).replace(';', '_'));
        }
        
        System.out.println("");

        return results;
    }
    
    
    /**
	 * This methods returns the normalised absolute URL value of the 
	 * image, or null if it cannot be built.
	 * 
     * @param resourcePath
     * @param imgURL
     * @return
     */
	protected URL getAbsoluteURL(String resourcePath, String imgURL) {

		try {

			// An absolute imgURL is returned unchanged and the resource key is not even parsed.
			if (isAbsolute(imgURL)) {
				//The imgURL as it is, it is the one needed.
				return new URL(imgURL);
			}

			// Obtain the domain/path (URL) of the current HTML web page.
			URL base = new URL(resourcePath);
			
			/*
			 * Normalising and resolving the image path:
			 * e.g. /dir/resolve/../resolve -> /dir/resolve
			 * (Removing dots path).
			 */
			URL abs = base.toURI().normalize().resolve(imgURL).toURL();

			return abs;

		} catch (Exception ex) {
			ex.printStackTrace();
			
		}
		return null;
	}
	
	protected boolean isAbsolute(String url) throws MalformedURLException {
	    URL baseHTTP = new URL("http://example.com");
	    URL baseFILE = new URL("file:///");
	    URL frelative = new URL(baseFILE, url);
	    URL hrelative = new URL(baseHTTP, url);
	    return frelative.equals(hrelative);
	}
	


    protected void provideExpressions() {
        if (compiled) {
            return;
        }

        // The set fixes the four features that can be compiled; a parameter for any other name is
        // never read.
        featureExpressions = new HashMap<String, XPathExpression>();

        Set<String> features = new HashSet<String>();
        features.add(TITLE_FEATURE);
        features.add(IMG_URL_FEATURE);
        features.add(PHOTOGRAPHER_FEATURE);
        features.add(DESCRIPTION_FEATURE);

        XPath xpath = XPathFactory.newInstance().newXPath();

        // The context maps the prefix x to the XHTML namespace, so queries can address namespaced
        // elements as x:name; any other prefix resolves to null.
        xpath.setNamespaceContext(new NamespaceContext() {

            public String getNamespaceURI(String prefix) {
                if (prefix.equals("x")) {
                    return "http://www.w3.org/1999/xhtml";
                } else {
                    return null;
                }
            }

            public String getPrefix(String namespaceURI) {
                if (namespaceURI.equals("http://www.w3.org/1999/xhtml")) {
                    return "x";
                } else {
                    return null;
                }
            }

            public Iterator getPrefixes(String namespaceURI) {
                return null;
            }
        });

        // Add the expressions (XPaths).
        for (String key : features) {
            // A feature with no query parameter is skipped and never appears in the results.
            String XPathQuery = (String) getParameter(key + "XPath");
            if (XPathQuery == null) {
                continue;
            }

            XPathExpression expr = null;
            try {
                // A query that fails to compile is counted under its error message and skipped;
                // the other features still compile.
                expr = xpath.compile(XPathQuery);
            } catch (XPathExpressionException e) {
                addToHadoopCounter(e.getMessage(), 1);
            }
            if (expr == null) {
                continue;
            }

            featureExpressions.put(key, expr);

        }
    }

    /**
     * Expected parameters are declared here as well, one per feature, each named after the feature
     * plus "XPath".
     */
    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema(TITLE_FEATURE, "java.lang.String");
        addFeatureToOutputSchema(IMG_URL_FEATURE, "java.lang.String");
        addFeatureToOutputSchema(PHOTOGRAPHER_FEATURE, "java.lang.String");
        addFeatureToOutputSchema(DESCRIPTION_FEATURE, "java.lang.String");

        addExpectedParameter("titleXPath", "java.lang.String");
        addExpectedParameter("imgUrlXPath", "java.lang.String");
        addExpectedParameter("photographerXPath", "java.lang.String");
        addExpectedParameter("descriptionXPath", "java.lang.String");
    }

    /**
     * The node's value, or for an element the text of the nodes below it: JTidy's DOM gives an
     * element an empty value and no text content.
     */
    private static String textOf(Node node) {
        // Attribute and text nodes return their own value, so a query such as //img/@src yields
        // the URL directly.
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return node.getNodeValue();
        }
        StringBuilder text = new StringBuilder();
        // Worked example: <p>Hi <b>there</b><!--x--></p> gives "Hi there", since child elements
        // recurse and the comment is skipped.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.COMMENT_NODE) {
                text.append(textOf(child));
            }
        }
        return text.toString();
    }
}
