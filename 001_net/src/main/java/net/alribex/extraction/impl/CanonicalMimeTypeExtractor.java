package net.alribex.extraction.impl;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;

/**
 * Normalises the detected mime string into a lowercased type, a charset and a combined "type;
 * charset=x" value.
 */
public class CanonicalMimeTypeExtractor extends Extractor {

    public static final int MAX_TYPE_LENGTH = 100;
    public static final int MAX_CHARSET_LENGTH = 20;
    public static final String MIME_TYPE_NAME = "mimeType";
    public static final String CHARSET_NAME = "charset";
    public static final String MIME_TYPE_WITH_CHARSET_NAME = "mimeTypeWithCharset";
    public static final String UNKNOWN = "unknown";

    public CanonicalMimeTypeExtractor(String configurationURI, Configuration conf) {
        super(configurationURI, conf);
    }

    @Override
    protected void createInputSchema() {
        addFeatureToInputSchema("meta", "detectedMime", String.class);
    }

    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema(MIME_TYPE_NAME, "java.lang.String");
        addFeatureToOutputSchema(CHARSET_NAME, "java.lang.String");
        addFeatureToOutputSchema(MIME_TYPE_WITH_CHARSET_NAME, "java.lang.String");
    }

    @Override
    public boolean withTimeOut() {
        return false;
    }

    /**
     * Extraction is based on the detected mime type of the resource.
     *
     * @return mime type and charset (lowercased); either is "unknown" when it
     *         is empty or too long. Nothing is returned when no mime type was
     *         detected.
     */
    @Override
    public ExtractionResult extract(ResourceVersion resourceVersion)
            throws ExtractionException {
        ExtractionResult result = new ExtractionResult(this.getOutputSchema());

        String detected = resourceVersion.getDetectedMime();
        if (detected == null) {
            // sorry, nothing to do.
            return result;
        }
        detected = detected.toLowerCase();

        // extract mimetype
        int indexOfSemicolon = detected.indexOf(';');
        // With no parameters the whole string is the type and the charset part below is empty.
        if (indexOfSemicolon < 0) {
            indexOfSemicolon = detected.length();
        }

        // remove whitespace(s)
        String mimeType = detected.substring(0, indexOfSemicolon);
        mimeType = mimeType.replaceAll("\\s+", "");

        // extract charset
        String charset = null;
        // Splits the parameter tail, e.g. "; charset=UTF_8" gives ["", " charset=utf_8"].
        String[] parts = detected.substring(indexOfSemicolon).split(";");
        for (String part : parts) {
            if (part.indexOf("charset") >= 0) {
                charset = part.replaceAll("charset\\s*=\\s*", "");
                break;
            }
        }
        // Without a charset parameter, a bare value ("text/html; utf-8") is still taken as the
        // charset; any other named parameter ("format=flowed") gives unknown below.
        if (charset == null) {
            String tail = detected.substring(indexOfSemicolon);
            charset = tail.indexOf('=') < 0 ? tail : "";
        }
        // Maps underscores to hyphens and drops every character other than word characters and
        // hyphens, so " charset=utf_8" ends up as "utf-8".
        charset = charset.replace('_', '-').replaceAll("[^\\w-]", "");

        // check validity
        if ((mimeType.length() == 0) || (mimeType.length() > MAX_TYPE_LENGTH)) {
            //invalid mime type
            mimeType = UNKNOWN;
        }
        if ((charset.length() == 0) || (charset.length() > MAX_CHARSET_LENGTH)) {
            //invalid charset
            charset = UNKNOWN;
        }

        // mimeType with charset
        String mimeTypeWithCharset = mimeType;
        // Reference comparison is enough: charset holds the UNKNOWN constant only when assigned it
        // just above.
        if (charset != UNKNOWN) {
            mimeTypeWithCharset =  mimeType + "; charset=" + charset;
        }

        // add features
        result.addFeature(new Feature(MIME_TYPE_NAME, mimeType));
        result.addFeature(new Feature(CHARSET_NAME, charset));
        result.addFeature(new Feature(MIME_TYPE_WITH_CHARSET_NAME, mimeTypeWithCharset));

        return result;
    }
}
