/*
 * Builds JSON view descriptions for the XPath feature extractor from a source's annotations, using
 * Jackson's tree model, and then tests or saves them. createViewRelaxed builds one extractor
 * factory for a single source. That factory has a similarity filter on the source's minimum
 * generic fingerprint and three parameters holding '$$'-joined feature names, types and xpaths.
 * createCommonView builds the same kind of factory for each source in a list and gathers them into
 * one batch view with a family output pipe. generateCommon chains createCommonView with
 * testCommonView, which hands the finished view to ViewTestExtractor for every source. writeView
 * wraps a single-factory view in a fixed envelope and saves it as a file named after the source.
 */
package net.alribex.wrappers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.extractor.ExtractionException;
import net.alribex.wrappers.extraction.XPathFeaturesExtractor;
import net.alribex.wrappers.structure.Annotation;
import net.alribex.wrappers.structure.Source;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class ViewCreation {

    /**
     * Column family and qualifier that every generated StructFilter compares the source
     * fingerprint against; both view builders use this same pair.
     */
    private static final String BASELINE_FAMILY = "baseline";
    private static final String FINGERPRINT_QUALIFIER = "structFingerprint";
    /**
     * Constants of the config
     */
    public static final String WRAPPERS_FAMILY = "wrappers";
    /**
     * Keys under which the joined xpath, target feature and type lists are stored in
     * extractorParams; XPATHS_FEATURE is also used as the output pipe name in createCommonView.
     */
    public static final String XPATHS_FEATURE = "xpaths";
    public static final String TARGETS_FEATURE = "targets";
    public static final String TYPES_FEATURE = "types";
    private static final Log LOG = LogFactory.getLog(ViewCreation.class);

    /**
     * Create a View
     *
     * @param source
     * @param relaxed
     * @return
     * @throws Exception
     */
    public static String createViewRelaxed(Source source, boolean relaxed)
            throws Exception {

        // Stays empty when the source has no generic fingerprint or no usable annotation, so
        // callers get an empty string rather than null in those cases. Any exception raised inside
        // is logged and replaced by a generic Exception that does not carry the cause.
        String view = "";
        try {
            //Fingerprint relative to the website
            String genericFingerprint = source.getMinGenericFingerprint();

            // Create the view for this source
            if (genericFingerprint != null) {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);

                ObjectNode root = mapper.createObjectNode();
                // Name the view after the website
                root.put("name", source.getName());
                root.put("className", XPathFeaturesExtractor.class.getName());
                root.put("rank", 1);

                // The filter limits this factory to pages whose structFingerprint in the baseline
                // family equals this source's fingerprint, compared with "equal".
                ObjectNode filters = mapper.createObjectNode();
                filters.put("name", "StructFilter");
                filters.put("className", "net.alribex.views.filters.SimilarityFilter");
                filters.put("family", BASELINE_FAMILY);
                filters.put("value", genericFingerprint);
                filters.put("qualifier", FINGERPRINT_QUALIFIER);
                filters.put("components", mapper.createArrayNode());
                filters.put("comparator", "equal");
                root.put("filterFactory", filters);

                ArrayNode projectedFields = mapper.createArrayNode();
                //get the fields to be extracted, based on their xpath
                //Use the relaxed annotations or the most representative ones
                HashSet<Annotation> wrappers;
                // Both sets are HashSets, so feature order in the joined strings follows set
                // iteration order. The three strings are still built in the same pass and stay
                // aligned by position.
                if (relaxed) {
                    wrappers = source.getRelaxedFeatures();
                } else {
                    wrappers = source.getRepresentativeFeatures();
                }
                String featureNames = null;
                String xpaths = null;
                String types = null;
                String featureName = null;
                String xpath = null;
                String type = null;
                for (Annotation annotation : wrappers) {
                    featureName = annotation.getFeature();
                    xpath = annotation.getXPath();
                    type = annotation.getType();

                    // Annotations without a feature or an xpath are skipped.
                    if (featureName != null && xpath != null) {
                        // A missing type defaults to String so the types list keeps exactly one
                        // entry per kept feature.
                        if (type == null) {
                            type = "String";
                        }
                        // For annotations (price, //DIV/span, no type) and (title, //h1, Date),
                        // the result is features "price$$title", xpaths "//div/span$$//h1"
                        // (lowercased) and types "String$$Date".
                        if (featureNames == null) {
                            featureNames = featureName;
                            types = type;
                            xpaths = xpath.toLowerCase();
                        } else {
                            featureNames += "$$" + featureName;
                            types += "$$" + type;
                            xpaths += "$$" + xpath.toLowerCase();
                        }
                        ObjectNode field = mapper.createObjectNode();
                        field.put("fieldName", annotation.getFeature());
                        // Every projected field is declared as String, whatever type the
                        // annotation carries.
                        field.put("fieldClass", "java.lang.String");
                        projectedFields.add(field);
                    }
                }

                ArrayNode extractorParams = mapper.createArrayNode();
                // Checks if we have annotations for the XPaths.

                if (xpaths != null) {
                    ObjectNode paramXPaths = mapper.createObjectNode();
                    paramXPaths.put("key", XPATHS_FEATURE);
                    paramXPaths.put("value", xpaths);
                    extractorParams.add(paramXPaths);

                    ObjectNode paramTypes = mapper.createObjectNode();
                    paramTypes.put("key", TYPES_FEATURE);
                    paramTypes.put("value", types);
                    extractorParams.add(paramTypes);

                    ObjectNode paramFeatures = mapper.createObjectNode();
                    paramFeatures.put("key", TARGETS_FEATURE);
                    paramFeatures.put("value", featureNames);
                    extractorParams.add(paramFeatures);
                } else {
                    LOG.debug("XPaths are not annotated.");
                }

                // If no features are extracted, the view is useless.
                if (extractorParams.size() == 0) {
                    LOG.info("View could not be created because of null annotations");
                    return view;
                }
                root.put("projectedFields", projectedFields);
                root.put("extractorParams", extractorParams);
                view = mapper.writeValueAsString(root);

            }
        } catch (Exception e) {
            LOG.info(e.getMessage());
            throw new Exception("View cannot be created.");
        }

        return view;
    }

    /**
     * Create a common View for processes sample pages of a source
     *
     * @param sources
     * @throws java.io.IOException
     * @throws ExtractionException
     */
    protected static String createCommonView(List<Source> sources,
            boolean relaxedOrAggregated)
            throws IOException, ExtractionException {
        // Stays empty when the list is empty or when no source produced a factory with a usable
        // xpaths parameter.
        String view = "";
        if (!sources.isEmpty()) {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);

            ObjectNode root = mapper.createObjectNode();
            root.put("name", "batchView");

            // The output pipe writes extraction results into the wrappers family under the name
            // "xpaths".
            ObjectNode outputPipeFactory = mapper.createObjectNode();
            outputPipeFactory.put("className", "net.alribex.views.outputpipe.FamilyOutputPipe");
            outputPipeFactory.put("name", XPATHS_FEATURE);
            outputPipeFactory.put("familyName", WRAPPERS_FAMILY);
            root.put("outputPipeFactory", outputPipeFactory);

            //Selection of the xpaths for common view
            ArrayNode extractionFactories = mapper.createArrayNode();
            // Set once any source contributes a factory; without it, a batch view with no
            // factories is never serialized.
            boolean ok = false;
            for (Source source : sources) {
                // Exceptions are caught per source, so a source whose fingerprint cannot be
                // computed does not stop the remaining sources.
                try {
                    //get one fingerprint of based on struct
                    String genericFingerprint = source.getMinGenericFingerprint();

                    if (genericFingerprint != null) // creates the view for this source
                    {
                        ObjectNode extFactElem = mapper.createObjectNode();
                        extFactElem.put("name", source.getName());
                        extFactElem.put("className", XPathFeaturesExtractor.class.getName());
                        extFactElem.put("rank", 1);

                        ObjectNode filter = mapper.createObjectNode();
                        filter.put("name", "StructFilter");
                        filter.put("className", "net.alribex.views.filters.SimilarityFilter");
                        filter.put("family", BASELINE_FAMILY);
                        filter.put("value", genericFingerprint);
                        filter.put("qualifier", FINGERPRINT_QUALIFIER);
                        filter.put("components", mapper.createArrayNode());
                        filter.put("comparator", "equal");
                        extFactElem.put("filterFactory", filter);

                        // projected fields: which fields are output in the resulting resource records - how to name the properties
                        ArrayNode projectedFields = mapper.createArrayNode();

                        ArrayNode extractorParams = mapper.createArrayNode();

                        //Select if we follow the official relaxed annotations or aggregate independent annotations.
                        HashSet<Annotation> wrapperAnnotations;
                        // True selects the relaxed annotations; false selects the representative
                        // ones aggregated from xpath occurrences.
                        if (relaxedOrAggregated) {LOG.info("relyOnRelaxed");
                            wrapperAnnotations = source.getRelaxedFeatures();
                        } else {
                            LOG.info("Relaxed not ready. Aggregate xpaths occurences to find the most representative.");
                            wrapperAnnotations = source.getRepresentativeFeatures();
                        }

                        String features = null;
                        String xpaths = null;
                        String types = null;

                        // As in createViewRelaxed, annotations without a feature or an xpath are
                        // skipped, but xpaths are not lowercased.
                        for (Annotation annotation : wrapperAnnotations) {
                            if (annotation.getFeature() == null || annotation.getXPath() == null) {
                                continue;
                            }
                            if (features == null) {
                                features = annotation.getFeature();
                                xpaths = annotation.getXPath();
                                types = annotation.getType() == null ? "String" : annotation.getType();
                            } else {
                                features += "$$" + annotation.getFeature();
                                xpaths += "$$" + annotation.getXPath();
                                types += "$$" + (annotation.getType() == null ? "String" : annotation.getType());
                            }
                            ObjectNode field = mapper.createObjectNode();
                            field.put("fieldName", annotation.getFeature());
                            field.put("fieldClass", String.class.getName());
                            projectedFields.add(field);
                        }

                        // Extracted features
                        ObjectNode paramFeatures = null;
                        if (features != null) {
                            paramFeatures = mapper.createObjectNode();
                            paramFeatures.put("key", TARGETS_FEATURE);
                            paramFeatures.put("value", features);
                        }
                        
                        // The faulty xpaths (i.e. only $ in the xpath parameter) are avoided.
                        ObjectNode paramXPaths = null;
                        // Stripping every '$' catches joined strings made only of separators. For
                        // example, two annotations with empty xpaths join to "$$", which is empty
                        // after replaceAll, so no xpaths parameter is made.
                        if (xpaths != null && !xpaths.replaceAll("[$]", "").isEmpty()) {
                            // XPaths
                            paramXPaths = mapper.createObjectNode();
                            paramXPaths.put("key", XPATHS_FEATURE);
                            paramXPaths.put("value", xpaths);
                        } else {
                            LOG.info("The annotation is missing or is faulty. Avoid generate a faulty view. STOP processing.");
                        }

                        // Types
                        ObjectNode paramTypes = mapper.createObjectNode();
                        paramTypes.put("key", TYPES_FEATURE);
                        paramTypes.put("value", types);

                        extractorParams.add(paramTypes);
                        extractorParams.add(paramFeatures);
                        extractorParams.add(paramXPaths);

                        extFactElem.put("projectedFields", projectedFields);
                        extFactElem.put("extractorParams", extractorParams);

                        // If a xpaths annotation is present, then the extraction factory is added to the view.
                        if (paramXPaths != null) {
                            extractionFactories.add(extFactElem);
                            ok = true;
                        }
                    }
                } catch (Exception e) {
                    LOG.fatal("The median structFingerprint cannot be created as sample pages are ot available.");

                    e.printStackTrace();
                }	// end of catch

            } // end of for each website
            if (ok) {
                root.put("extractorFactories", extractionFactories);
                view = mapper.writeValueAsString(root);
            }
        }
        return view;
    }	//end of createCommonView

    /**
     * The main function of creation of a common view for a source
     *
     * @param sources
     * @param relyOnRelaxed
     */
    public static void generateCommon(List<Source> sources, boolean relyOnRelaxed) {
        // Prints the view to standard output and runs it on every source's sample pages;
        // extraction and IO errors are logged or printed and not rethrown.
        String commonView = "";
        try {
            //creates a common view for all the sources
            commonView = createCommonView(sources, relyOnRelaxed);
            System.out.println("\n\ncommonView:\n" + commonView);
            testCommonView(commonView, sources);
        } catch (ExtractionException ex) {
            Logger.getLogger(AnnotationsToView.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write the view in a file
     *
     * @param view The String containing the View
     * @param sourceName The name of the website or the view
     */
    public static void writeView(String view, String sourceName, String outputPath) throws IOException {
        // Whitespace is removed from the source name to form the file name: "My Site" becomes
        // "MySite.json" inside outputPath.
        String id = sourceName.replaceAll("\\s+", "");
        String fileName = id + ".json";
        LOG.info("\nwrite view for :" + fileName);

        // OutputStreamWriter without a charset encodes the text with the platform default charset.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(new File(outputPath + "/" + fileName))));
        // The view (one extractor factory, as createViewRelaxed builds) is wrapped in a fixed
        // envelope under "extractorFactories"; the text is inserted as an array element without
        // any checking.
        writer.write("{\"name\":\"sampleClientView\","
                + "\"outputPipeFactory\":{\"name\":\"xpaths\","
                + "\"className\":\"net.alribex.views.outputpipe.FamilyOutputPipe\","
                + "\"familyName\":\"wrappers\"},"
                + "\"extractorFactories\":[");
        writer.write(view);
        writer.write("]}");
        writer.close();
    }

    /**
     * The same view string is tested on each source in turn, and ViewTestExtractor builds a fresh
     * extractor for every call.
     */
    public static void testCommonView(String view, List<Source> sources) throws IOException {
        for (Source onSource : sources) {
            //Test extractor on source from annotation
            ViewTestExtractor.testExtractorOn(view, onSource);
        }

    }
}
