package net.alribex.wrappers.extraction;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpression;

import net.alribex.extraction.util.DocumentUtil;
import net.alribex.extraction.util.XPathUtil;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extract the content xpathed by specific xpath requests
 */
public class XPathFeaturesExtractor extends Extractor {

    /**
     * Parallel arrays read from "$$"-separated lists; index i of targets, xpaths and types
     * describes one feature, so the three lists must have the same order and at least as many
     * xpaths and types as targets.
     */
    private String[] featureNames = null;
    private String[] xpaths = null;
    private String[] types = null;

    /**
     * Set after the first call even when the parameters were missing, so the parameters are read
     * once per extractor instance.
     */
    private boolean initialized = false;
    private final HashMap<String, XPathExpression> compiledExpressions = new HashMap();

    public XPathFeaturesExtractor(String name, Configuration config) {
        super(name, config);

    }

    private void init(){
        if (!this.initialized){
            try {
                // A missing parameter makes toString throw NullPointerException, which leaves the
                // remaining arrays null; for example, "price$$title" splits into {"price",
                // "title"}.
                this.featureNames = this.getParameter("targets").toString().split("\\$\\$");
                this.xpaths = this.getParameter("xpaths").toString().split("\\$\\$");
                this.types=this.getParameter("types").toString().split("\\$\\$");
            } catch (NullPointerException npe){
                LOG.info("features and xpaths are null for this source");
            }
        }
        // Set outside the if block so a failed parameter read is not retried on later calls.
        this.initialized=true;
    }


    @Override
    public ExtractionResult extract(ResourceVersion resource) throws ExtractionException {
        // Initialize variables
        this.init();
        String xpath;
        String result;
        String type;
        String feature;
        org.w3c.dom.Document doc;
        String[] featureNames = this.featureNames;
        String[] xpaths = this.xpaths;
        String[] types = this.types;
        //fall back on the resource's own wrapper columns when no parameters were given
        if (featureNames==null){
            // Read for each resource, so every resource uses its own wrapper columns.
            featureNames = resource.getQualifierValue("wrappers","targets").toString().split("\\$\\$");
        }
        if (xpaths==null){
            xpaths = resource.getQualifierValue("wrappers","xpaths").toString().split("\\$\\$");
        }
        if (types==null){
            types=resource.getQualifierValue("wrappers","types").toString().split("\\$\\$");
        }

        //Define XPathExpression variable
        XPathExpression expr;

        //Ensure all features are added to the output schema
        for (String name : featureNames) {
            // Every target is declared as a String output, including those whose XPath later
            // yields nothing.
            addFeatureToOutputSchema(name, String.class.getName());
        }
        // Populate document
        try {
            InputStream contentStream = resource.getContentAsInputStream();
            doc = DocumentUtil.getInstance().getDocument(contentStream);
        } catch (IOException e) {
            LOG.info("Document cannot be parsed.");
            throw new ExtractionException(e);
        }

        //Build the extraction result
        ExtractionResult results = new ExtractionResult(getOutputSchema());

        //Try to extract each property based on the XPATH in the configuration
        for (int i = 0; i < featureNames.length; i++) {
            feature = featureNames[i];
            // The XPath is lowercased before it is compiled, so uppercase element names or literal
            // values in the configured expression are matched in lower case.
            xpath = xpaths[i].toLowerCase();
            type= types[i];
            if (!feature.isEmpty()) {
                //retrieve the already compiled XPathExpressions
                expr = null;
                // The cache is keyed by XPath, so each distinct xpath is compiled once.
                if (compiledExpressions.get(xpath)==null){
                    expr=XPathUtil.compileXPathQuery(xpath);
                    compiledExpressions.put(xpath, expr);
                } else{
                    expr=compiledExpressions.get(xpath);
                }
                result = "";
                //Evaluate the XPath on the page
                try {
                    NodeList resultNodes = XPathUtil.evaluateXPath(expr, doc);
                    // A feature with no matching node gets no Feature in the result at all rather
                    // than an empty value.
                    if (resultNodes.getLength() == 0) {
                        LOG.info("-->sample page: " + i + "--> " + xpath + " didn't give any result for " + feature.toUpperCase() + ", xpath=" + xpath);
                    } else {
                        //node extraction
                        for (int j = 0; j < resultNodes.getLength(); j++) {
                            org.w3c.dom.Node resultNode = resultNodes.item(j);
                            if (resultNode != null) {
                                // Matches are joined with a newline after each one; trim() below
                                // removes only the final one.
                                result += resultNode.getTextContent() + "\n";
                            }
                        }
                        //string type needs no further processing
                        if (!type.equals("String")){
                            //numeric type
                            if (type.equals("Numeric")){
                                // A Numeric type replaces the text with the set of distinct digit
                                // runs; for example, "12 of 12, 30" becomes "[12, 30]" or "[30,
                                // 12]", because the set has no order.
                                result=targetTypeExtraction(result,"\\d{1,}");
                            } else if (type.equals("Date")){
                                // A Date type keeps the raw joined text unchanged.
                                LOG.info("Not supported yet.");
                            }
                        }

                        results.addFeature(new Feature(feature, result.trim()));
                        LOG.info("\nEXTRACTED: "+feature +"=*"+ result+"* using "+xpath);
                    }
                } catch (Exception e) {
                    this.addToHadoopCounter("XPathEvaluationFails", 1L);
                    Logger.getLogger(XPathFeaturesExtractor.class.getName()).log(Level.SEVERE, "XPathEvaluationFails", e);
                }
            }
        }
        return results;
    }

    /**
     * Returns the distinct matches of regexp in the HashSet toString form, "[a, b]", and "[]" when
     * nothing matches.
     */
    private static String targetTypeExtraction (String inputText, String regexp){
        // Set the pattern of the regexp
        Pattern pattern = Pattern.compile(regexp);
        // Create a set to save the extraction values
        HashSet<String> extracted = new HashSet<>();
        // Apply the regexp on the text
        Matcher matcher = pattern.matcher(inputText);
        // Extract the values accordingly to the regexp
        while (matcher.find()) {
            extracted.add(matcher.group());
        }
        return extracted.toString();
    }


    @Override
    protected void createInputSchema() {
        /** The resource must have these fields in order to be processed.
         * They can be null, but the column must exists.*/
        addFeatureToInputSchema("wrappers", "targets", String.class);
        // These columns must exist on the resource even if empty, because extract falls back on
        // them when the parameters are absent.
        addFeatureToInputSchema("wrappers", "xpaths", String.class);
        addFeatureToInputSchema("wrappers", "types", String.class);        

        /** The parameters expected by this extractor. */
        addExpectedParameter("targets", String.class.getName());
        addExpectedParameter("xpaths", String.class.getName());
        addExpectedParameter("types", String.class.getName());

        addExpectedParameter("sourcedbUrl", String.class.getName());
        addExpectedParameter("sourcedbCluster", String.class.getName());
        addExpectedParameter("sourcedbCredentials", String.class.getName());
    }

    @Override
    protected void createOutputSchema() {
    }
}
