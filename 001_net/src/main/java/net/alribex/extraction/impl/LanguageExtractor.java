/*
 * Detects the language of a resource's content and outputs it as the "language" feature. The input
 * schema asks for the raw content bytes and the baseline textEncoding. extract uses that encoding,
 * or detects one from the bytes when it is absent or empty, re-encodes the content to UTF-8 when
 * needed, and passes it to the detector. Charset lookups are cached per encoding name in charSets.
 * The detector is created either by the availability check or on the first extract call.
 */
package net.alribex.extraction.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import net.alribex.extraction.util.TextEncodingDetection;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.cld2.Detector;
import net.alribex.utils.cld2.Language;

import org.apache.hadoop.conf.Configuration;

public class LanguageExtractor extends Extractor {
    public static final String UTF8NAME = "UTF-8";

    // The library works with UTF-8
    private static final Charset UTF8 = Charset.forName(UTF8NAME);
    /**
     * Created in checkExtractorAvailability or on first use in extract, and stays null until one
     * of them runs.
     */
    Detector detector;

    public LanguageExtractor(String featureName, Configuration configuration) {
        super(featureName, configuration);
    }

    @Override
    protected void createInputSchema() {
        addFeatureToInputSchema("content", "content", byte[].class);
        addFeatureToInputSchema("baseline", "textEncoding", String.class);
    }

    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema("language", String.class.getName());
    }

    @Override
    public boolean checkExtractorAvailability() {
        detector = Detector.newInstance();
        return super.checkExtractorAvailability();
    }

    @Override
    public ExtractionResult extract(ResourceVersion resourceVersion) throws ExtractionException {
        // need to load lib before calling detect method
        if (detector == null)
            detector = Detector.newInstance();

        byte[] content = resourceVersion.getContent();

        String encoding = null;
        if (resourceVersion.hasQualifierValue("baseline", "textEncoding")) {
            encoding = resourceVersion.getQualifierValue("baseline", "textEncoding");
        }
        if (encoding == null || encoding.length() == 0)
            encoding = detectEncoding(content, resourceVersion.getKey());

        // The comparison is exact and case-sensitive, so a name such as "utf-8" still goes through
        // decoding and re-encoding. An unsupported name maps to UTF-8 in getCharSet, so those
        // bytes are decoded as UTF-8.
        if (!encoding.equals(UTF8NAME)) {
            content = (new String(content, getCharSet(encoding))).getBytes(UTF8);
        }

        Language language = detector.detect(content, false, false);

        ExtractionResult result = new ExtractionResult(getOutputSchema());
        result.addFeature(new Feature("language", language.code));

        return result;

    }

    /**
     * Falls back to UTF-8 both when detection returns null and when reading the content throws, so
     * the caller always gets a non-null name.
     */
    private String detectEncoding(byte[] content, String key) {
        try {
            String encoding = TextEncodingDetection.getEncoding(new ByteArrayInputStream(content));
            if (encoding != null)
                return encoding;
            else {
                log.info("Cannot identify encoding of " + key + ". Use UTF-8.");
                return UTF8NAME;
            }
        } catch (IOException e) {
            log.warn("Failed to identify encoding of " + key + " - " + e.getMessage() + ". Use UTF-8.");
            return UTF8NAME;
        }
    }

    /**
     * Keyed by the encoding name exactly as given. Unsupported names are stored with the UTF-8
     * fallback, so their warning is logged once per name per instance.
     */
    private Map<String, Charset> charSets = new HashMap<String, Charset>();

    private Charset getCharSet(String encoding) {
        Charset charSet = charSets.get(encoding);
        if (charSet != null)
            return charSet;

        try {
            charSet = Charset.forName(encoding);
        } catch (Exception e){
            log.warn("Unsupported charset: "+encoding+". Use UTF-8.");
            charSet = UTF8;
        }
        charSets.put(encoding, charSet);
        return charSet;
    }
}
