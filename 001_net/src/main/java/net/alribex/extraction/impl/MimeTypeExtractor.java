/*
 * Detects a resource's media type with Tika's default detector and records the base type both as
 * the detectedMime feature and on the resource itself. Detection runs only for qualifying status
 * codes. A non-qualifying status, missing content or an I/O failure leaves the value as "unknown".
 * The detector and the Metadata object are instance fields reused across calls, so extract resets
 * the metadata keys on each call.
 */
package net.alribex.extraction.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeType;

public class MimeTypeExtractor extends Extractor {

	private static final Set<String> qualifyingMimes = new HashSet<String>();

    public final static String DETECTED_MIME_FEATURE = "detectedMime";

    public final static String UNKNOWN_MIME_TYPE = "unknown";


    private final DefaultDetector detector = new DefaultDetector();
    /**
     * Shared by every call to extract, so the content type is set or removed for each resource;
     * otherwise the previous resource's declared type would carry over into detection.
     */
    private final Metadata metadata = new Metadata();


    static {
	// add relevant qualifyingMimes here
	qualifyingMimes.add("pdf");
	qualifyingMimes.add("word");
	qualifyingMimes.add("powerpoint");
	qualifyingMimes.add("office");
	qualifyingMimes.add("excel");
	qualifyingMimes.add("html");
	qualifyingMimes.add("sgml");
	qualifyingMimes.add("xml");
	qualifyingMimes.add("text");
	qualifyingMimes.add("rtf");
    }

    public MimeTypeExtractor(String fName, Configuration conf) {
	super(fName, conf);
    }

    @Override
    protected void createOutputSchema() {
	addFeatureToOutputSchema(DETECTED_MIME_FEATURE, String.class.getName());
    }

    /**
     * @return the result of the extraction for a particular resource
     */
    @Override
    public ExtractionResult extract(ResourceVersion resource) {

	ExtractionResult result = new ExtractionResult(getOutputSchema());

	String detectedMimeType = null;

	if (ResourceVersion.isQualifyingStatusCode(resource.getStatusCode())) {

	    InputStream is = null;
	    TikaInputStream tis = null;
	    try {
		is = resource.getContentAsInputStream();
		// A null stream is turned into an IOException so it takes the same error path and the
		// feature ends up as "unknown".
		if (is == null) throw new IOException("no content"); // a WARC metadata record
		tis = TikaInputStream.get(is);
		metadata.set(Metadata.RESOURCE_NAME_KEY, resource.getKey());
		if (resource.getMime() != null) {
		    metadata.set(Metadata.CONTENT_TYPE, resource.getMime());
		}
		else {
		    metadata.remove(Metadata.CONTENT_TYPE);
		}

		MediaType type = detector.detect(tis, metadata);
		// Parameters are dropped, e.g. "text/html; charset=UTF-8" becomes "text/html".
		detectedMimeType = type.getBaseType().toString();

	    } catch (IOException ex) {
	    	// The error is recorded, but extract still returns a result, with "unknown" as the
	    	// feature value.
	    	setError("IOEXception --"+ex.getMessage(), resource);
	    }finally {
		try {
		    if (tis != null) {
			    tis.close();
			}
		}catch (IOException ex) {
			setError(ex.getMessage(), resource);
		}
	    }
	}

	if (detectedMimeType == null) {
	    detectedMimeType = UNKNOWN_MIME_TYPE;
	}

	result.addFeature(new Feature(DETECTED_MIME_FEATURE, detectedMimeType));
	resource.setDetectedMime(detectedMimeType);

	return result;
    }


    public static boolean isMimeValid(String mime) {
    	return MimeType.isValid(mime);
    }

    @Override
    public boolean withTimeOut() {
        return true;
    }
}
