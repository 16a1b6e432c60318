/*
 * Turns a JSON view string into an Extractor and runs it on a source's annotated sample pages,
 * logging every extracted feature value. getExtractorFromView parses the JSON with Jackson,
 * decodes it into an ExtractorFactory and asks that factory for an extractor built with a fresh
 * Hadoop Configuration; parse and instantiation failures are logged and give null. testExtractorOn
 * builds the extractor once per call and applies it to each sample page fetched as a Resource.
 * testView runs that test first and then writes the view to a file through ViewCreation.writeView.
 */
package net.alribex.wrappers;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.ExtractorFactory;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.Resource;
import net.alribex.hbase.Version;
import net.alribex.wrappers.structure.SampleAnnotations;
import net.alribex.wrappers.structure.Source;

import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Test the view on the annotated pages
 *
 */
public class ViewTestExtractor {

    public static Extractor getExtractorFromView(String jsonView) {
        // Returns null after logging any of the caught parse, decode or instantiation failures, so
        // callers must check for null, as testExtractorOn does.
        Extractor _extractor = null;
        ObjectMapper m = new ObjectMapper();
        try {
            // CREATING THE VIEW CONFIG
            JsonNode rootNode = null;
            rootNode = (JsonNode) m.readValue(jsonView, JsonNode.class);
            ExtractorFactory _factory = ExtractorFactory.decode(rootNode);
            try {
                // A new default Hadoop Configuration is created on every call and handed to the
                // factory.
                _extractor = _factory.getExtractor(new Configuration());
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(ViewTestExtractor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InstantiationException ex) {
                Logger.getLogger(ViewTestExtractor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(ViewTestExtractor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (NoSuchMethodException ex) {
                Logger.getLogger(ViewTestExtractor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalArgumentException ex) {
                Logger.getLogger(ViewTestExtractor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvocationTargetException ex) {
                Logger.getLogger(ViewTestExtractor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (URISyntaxException ex) {
                Logger.getLogger(ViewTestExtractor.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (JsonParseException ex) {
            Logger.getLogger(ViewTestExtractor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JsonMappingException ex) {
            Logger.getLogger(ViewTestExtractor.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ViewTestExtractor.class.getName()).log(Level.SEVERE, null, ex);
        }

        return _extractor;
    }

    //test the view on the source and write it
    public static void testView(String view, Source source, String outPath) {
        // Only a null view skips this branch; an empty string is still tested and then written.
        if (view != null) {
            //apply xpath extractor on source 
            ViewTestExtractor.testExtractorOn(view, source);
            try {
                // Writing happens after the test, and a write failure is printed without affecting
                // the test already run.
                ViewCreation.writeView(view, source.getName(), outPath);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            System.out.println("view is " + view + " for " + source.getName() + "\n");
        }
    }

    /**
     * Test the view on the sample pages
     *
     * @param view
     * @param source
     */
    public static void testExtractorOn(String view, Source source) {
        LogFactory.getLog(ViewTestExtractor.class).info("TEST VIEW "
                + source.getName());
        // One extractor is reused for all sample pages; if it is null, nothing runs beyond the
        // TEST VIEW log line.
        Extractor xpathExtr = ViewTestExtractor.getExtractorFromView(view);

        if (xpathExtr != null) {
            System.out.println("**apply xpath extractor on source:" + xpathExtr.
                    getName());
            // We test view on sample pages 
            Set<SampleAnnotations> samples = source.getSamples();
            if (samples.isEmpty()) {
                LogFactory.getLog(ViewTestExtractor.class).debug(
                        "There are no annotated sample pages for " + source.getName());
            }

            // Each page has its own try block, so an extraction failure or timeout on one page is
            // logged and the loop moves on to the next.
            for (SampleAnnotations samplePage : samples) {
                try {
                    //Get web page
                    Resource wpage = samplePage.getAsResource();
                    // A null Resource means the page could not be fetched, so the page is reported
                    // and skipped.
                    if (wpage != null) {
                        //Extract attributes of the page using the extractor
                        Map<Version, ExtractionResult> obtained = xpathExtr.extract(
                                wpage);

                        //Extraction results
                        for (Version result : obtained.keySet()) {
                            ExtractionResult extracted = obtained.get(result);
                            HashMap<String, Feature> features = extracted.
                                    getFeatureList();
                            if (features.isEmpty()) {
                                LogFactory.getLog(ViewTestExtractor.class).debug(
                                        "There are no features extracted with the current XPaths.");
                            }
                            for (String feature : features.keySet()) {
                                LogFactory.getLog(ViewTestExtractor.class).info(
                                        "\nEXTRACTED**feature=" + feature + " -->  " + features.get(
                                        feature).getValue());
                            }
                        }
                    } else {
                        LogFactory.getLog(ViewTestExtractor.class).info(
                                "\nThere is nothing to extract. Page could not be fetched.");
                    }

                } catch (ExtractionException ex) {
                    Logger.getLogger(ViewTestExtractor.class.getName()).log(Level.SEVERE,
                            null, ex);
                } catch (TimeoutException ex) {
                    Logger.getLogger(ViewTestExtractor.class.getName()).log(Level.SEVERE,
                            null, ex);
                } catch (Exception ex) {
                    Logger.getLogger(ViewTestExtractor.class.getName()).log(Level.SEVERE,
                            null, ex);
                }
            }	// for end of each sample page
        }
    }
}
