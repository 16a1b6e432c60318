/*
 * Produces the plain-text features of a resource for the DOPA use case, and only for resources
 * whose meta:language is en, fr or de and whose detected MIME type is set. Content of type
 * text/plain is decoded directly using a detected charset. HTML, PDF and Office types are handed
 * to delegate extractors held in a static MIME-keyed map, and their title, content, curated,
 * main-content and encoding features are copied over. Title and body fields are cut to maxSize
 * characters, which is read once from the maxTextSize parameter on the first extract call. The
 * tracker, destroy and two HTML parameters are forwarded to the delegates.
 */
package net.alribex.extraction.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.alribex.extraction.util.TextEncodingDetection;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.TrackerNumber;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class PlainTextExtractorForDopa extends Extractor {

    /**
     * Feature names shared with the delegates: the same names are read from their results and
     * written to this extractor's output.
     */
    public final static String TITLE_FIELD = "textTitle";
    public final static String TEXT_CONTENT_FIELD = "textContent";
    public final static String TEXT_ENCODING_FIELD = "textEncoding";
    public final static String CURATED_CONTENT_FIELD = "curatedForNer";
    public final static String MAIN_CONTENT_FIELD = "mainContent";
    public final static String TITLE_CONCAT_CONTENT = "titleConcatContent";
    /**
     * Name of the parameter holding the size cap as a decimal string; Integer.valueOf throws
     * NumberFormatException for any other text.
     */
    public final static String MAX_EXTRACTED_TEXT_SIZE = "maxTextSize";

    /**
     * Stays -1 only until init runs; after that it is the cap, in characters, applied to each text
     * field.
     */
    private int maxSize = -1;           // maximum size of the title or body
    /**
     * 10 * 1024 * 1024 = 10485760 characters, used when maxTextSize is not set.
     */
    private static final int DEFAULT_MAX_SIZE = 10 * 1024 * 1024;

    /**
     * Charset used for text/plain when detection returns null.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";
    public static final String META_FAMILY = "meta";
    private static final String LANGUAGE = "language";

    /**
     * Languages accepted for processing; contains(null) is false, so a resource with no language
     * is skipped as well.
     */
    private static final ArrayList<String> supportedLanguages = new ArrayList<String>();
    static {
        supportedLanguages.add("en");
        supportedLanguages.add("fr");
        supportedLanguages.add("de");
	}

    /**
     * Static, so all instances share one map, and each constructor call puts fresh delegates under
     * the same keys, replacing those of earlier instances. Keys are substrings matched against the
     * detected MIME type.
     */
    private static Map<String, Extractor> mimeTypesMap = new HashMap<String, Extractor>();

    private boolean initialized = false;

    private static final Log LOG = LogFactory.getLog(PlainTextExtractorForDopa.class);

    /**
     * Lazy setup run at the start of every extract, so maxTextSize must be set before the first
     * extraction; values set later are not reread.
     */
    private void init() {
        if (initialized) {
            return;
        }
        // Get max size
        Object sizeParam = getParameter(MAX_EXTRACTED_TEXT_SIZE);
        if (sizeParam != null) {
            maxSize = Integer.valueOf((String)sizeParam);
        } else {
            maxSize = DEFAULT_MAX_SIZE;
        }

        initialized = true;
    }

    public PlainTextExtractorForDopa(String name, Configuration config) {
        super(name, config);

        // The html key matches any detected type containing html, e.g. text/html or
        // application/xhtml+xml.
        mimeTypesMap.put("html", new HtmlTextExtractorForDopa(name, config));
        mimeTypesMap.put("application/pdf", new NewPDFTextExtractor(name, config));
        mimeTypesMap.put("application/x-pdf", new NewPDFTextExtractor(name, config));

        // One Office extractor instance is shared by all of its MIME keys.
        Extractor officeEx = new OfficeDocumentTextExtractor(name, config);
        for (String mime : OfficeDocumentTextExtractor.getSupportedMimeTypes()) {
            mimeTypesMap.put(mime, officeEx);
        }
    }

    /**
     * Returns the first map key the detected type contains, in HashMap iteration order, or the
     * input unchanged. E.g. text/html; charset=UTF-8 becomes html, while text/plain contains no
     * key and stays as is, so the text/plain branch in extract still sees it.
     */
    String getDetectedMimeAlias(String detectedMime) {
        for (String mime : mimeTypesMap.keySet()) {
            if (detectedMime.contains(mime)) {
                return mime;
            }
        }
        return detectedMime;
    }

    @Override
    public ExtractionResult extract(ResourceVersion resource)
            throws ExtractionException {

        init();

        String detectedMime = resource.getDetectedMime();
        String language = resource.getQualifierValue(META_FAMILY, LANGUAGE);
        
        System.out.println("detecedLanguage = "+ language);
        // The result starts empty, so a skipped resource yields no features at all, while an
        // accepted one yields all six, some possibly empty strings.
        ExtractionResult result = new ExtractionResult(this.getOutputSchema());
        if (detectedMime == null || !supportedLanguages.contains(language)) {
            LOG.info("detectedMime is null or the language is not on DOPA usecase.");
            return result;
        } else {
            detectedMime = getDetectedMimeAlias(detectedMime);
            if (detectedMime != null) {
                String title = "";
                String content = "";
                String curated = "";
                String cleaned = "";
                String encoding = "";

                // startsWith, so text/plain; charset=... also lands here.
                if (detectedMime.startsWith("text/plain")) {
                    try {
                        // The stream is opened only for charset detection and closed right after;
                        // the bytes are read again below through getContent.
                        InputStream is = resource.getContentAsInputStream();
                        encoding = TextEncodingDetection.getEncoding(is);
                        is.close();
                    } catch (IOException e) {
                        LOG.info("Could not detect mime type for text in " + resource.getKey(), e);
                    }
                    // Only a null detection falls back to UTF-8; after an IOException the encoding
                    // stays the empty string.
                    if (encoding == null) {
                        encoding = DEFAULT_ENCODING;
                    }
                    // If decoding throws, content stays empty, and so do curated and main content,
                    // which copy it.
                    try {
                        content = new String(resource.getContent(maxSize), encoding);
                    } catch (UnsupportedEncodingException e) {
                        LOG.error("Invalid encoding should never happen! " + resource.getKey(), e);
                    }
                    // The cut counts chars, not bytes: with maxSize 10, a 12-char string keeps its
                    // first 10.
                    if (content.length() > maxSize) {
                        LOG
                                .info("Stripping extracted content from "
                                        + content.length() + " to " + maxSize);
                        content = content.substring(0, maxSize);
                    }
                    
                    // Plain text has no title; curated and main content are the same string as
                    // content.
                    title = "";
                    curated = content;      // No curated text. So just assign as curated text.
                    cleaned = content;      // No Main content. So just assign as main content.
                }
                else {
                    // Delegate to the correct handler
                    Extractor ex = mimeTypesMap.get(detectedMime);

                    if (ex != null) {
                        // Each feature below is read only if the delegate produced it; otherwise
                        // its field keeps the empty default.
                        ExtractionResult extractionResult = ex.extractVersion(resource);
                        
                        LOG.info("Apply Extractor :: " + ex.getClass().getName());

                        // Get the title
                        if (extractionResult.getFeature(TITLE_FIELD) != null) {
                            // The cast requires the delegate to store String values under these
                            // names.
                            title = (String) extractionResult.getFeature(TITLE_FIELD)
                                    .getValue();
                            if (title.length() > maxSize) {
                                LOG.info("Stripping title from "
                                        + title.length() + " to " + maxSize);
                                title = title.substring(0, maxSize);
                            }
                        }
                       
                        // Get the content
                        if (extractionResult.getFeature(TEXT_CONTENT_FIELD) != null) {
                            content = (String) extractionResult.getFeature(TEXT_CONTENT_FIELD)
                                    .getValue();
                            if (content.length() > maxSize) {
                                LOG.info("Stripping content from "
                                        + content.length() + " to " + maxSize);
                                content = content.substring(0, maxSize);
                            }
                        }

                        // Get the curated text
                        if (extractionResult.getFeature(CURATED_CONTENT_FIELD) != null) {
                            curated = (String) extractionResult.getFeature(CURATED_CONTENT_FIELD)
                                    .getValue();
                            if (curated.length() > maxSize) {
                                LOG.info("Stripping content from " + curated.length() + " to " + maxSize);
                                curated = curated.substring(0, maxSize);
                            }
                        }
                        
                        // Get the main content
                        if (extractionResult.getFeature(MAIN_CONTENT_FIELD) != null) {
                            cleaned = (String) extractionResult.getFeature(MAIN_CONTENT_FIELD)
                                    .getValue();
                            if (cleaned.length() > maxSize) {
                                LOG.info("Stripping content from " + cleaned.length() + " to " + maxSize);
                                cleaned = cleaned.substring(0, maxSize);
                            }
                        }
                        
                        // Get the encoding
                        if (extractionResult.getFeature(TEXT_ENCODING_FIELD) != null) {
                            // The encoding is taken as given and is not cut.
                            encoding = (String)extractionResult.getFeature(TEXT_ENCODING_FIELD).getValue();
                        }
                    }
                }

                result.addFeature(new Feature(TITLE_FIELD, title));
                result.addFeature(new Feature(TEXT_CONTENT_FIELD, content));
                result.addFeature(new Feature(MAIN_CONTENT_FIELD, cleaned));
                result.addFeature(new Feature(CURATED_CONTENT_FIELD, curated));
                // Built from the already cut title and content, so it can reach 2 * maxSize + 3
                // characters. With title Report and content Body it is "Report . Body"; with no
                // title it begins with " . ".
                result.addFeature(new Feature(TITLE_CONCAT_CONTENT, title + " . " + content));
                result.addFeature(new Feature(TEXT_ENCODING_FIELD, encoding));
            }
        }
        return result;
    }

    /**
     * Always answers false to the base class' timeout query.
     */
    @Override
    public boolean withTimeOut() {
        return false;
    }

    @Override
    public void setTracker(TrackerNumber trackerExtraction) {
        // Pushes the tracker to every delegate; the shared Office extractor receives the same
        // value once per key.
        super.setTracker(trackerExtraction);
        for (String extractor : mimeTypesMap.keySet()) {
            mimeTypesMap.get(extractor).setTracker(trackerExtraction);
        }
    }

    @Override
    protected void createInputSchema() {
        // meta:language is the one input feature read here; the two parameters are meant for the
        // HTML delegate.
        addFeatureToInputSchema(META_FAMILY, LANGUAGE, String.class);
        addExpectedParameter("ignoreList",String.class.getName()); //add param to ignore text in html tag
        addExpectedParameter("separateLinesByBlocks", String.class.getName()); //param to separate lines by block <br><br> or block <div></div>
    }

    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema(TEXT_CONTENT_FIELD, String.class.getName());
        addFeatureToOutputSchema(TITLE_FIELD, String.class.getName());
        addFeatureToOutputSchema(TEXT_ENCODING_FIELD, String.class.getName());
        addFeatureToOutputSchema(CURATED_CONTENT_FIELD, String.class.getName());
        addFeatureToOutputSchema(MAIN_CONTENT_FIELD, String.class.getName());
        addFeatureToOutputSchema(TITLE_CONCAT_CONTENT, String.class.getName());
        // The size parameter is registered here, next to the outputs.
        addExpectedParameter(MAX_EXTRACTED_TEXT_SIZE, String.class.getName());
    }

    @Override
    public void setParameter(String name, Object value) {
        super.setParameter(name, value);
        // These two parameters are stored on this extractor and also copied to the html delegate;
        // other names stay local. Because the map is static, this reaches the delegate most
        // recently put under html.
        if (name.equals("ignoreList") || name.equals("separateLinesByBlocks") ) {
            mimeTypesMap.get("html").setParameter(name, value);
        }
    }

    @Override
    public void destroy() {
        // Base class first, then every delegate in the map.
        super.destroy();
        for (Extractor ex : mimeTypesMap.values()) {
            ex.destroy();
        }
    }

}
