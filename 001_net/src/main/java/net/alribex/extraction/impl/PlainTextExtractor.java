/*
 * Produces text content, a title and the text encoding for a resource, chosen by its detected MIME
 * type. text/plain is decoded here, using a detected encoding or UTF-8. PDF, HTML and office types
 * go to delegate extractors held in mimeTypesMap, whose text and title are then cut to maxSize
 * characters. The maxTextSize parameter is read once, on the first extract call, and setParameter,
 * setTracker and destroy are forwarded to the delegates so they share this extractor's
 * configuration and lifecycle.
 */
package net.alribex.extraction.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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

public class PlainTextExtractor extends Extractor {

	private static final Log LOG = LogFactory.getLog(PlainTextExtractor.class);

	public static final String TITLE_FIELD = "textTitle";
	public static final String TEXT_CONTENT_FIELD = "textContent";
	public static final String TEXT_ENCODING_FIELD = "textEncoding";
	public static final String MAX_EXTRACTED_TEXT_SIZE = "maxTextSize";

	/**
	 * 10 * 1024 * 1024 = 10485760 characters.
	 */
	private static final int DEFAULT_MAX_SIZE = 10 * 1024 * 1024;
	private static final String DEFAULT_ENCODING = "UTF-8";

	private boolean initialized = false;

	/**
	 * Holds -1 until init runs on the first extract call.
	 */
	private int maxSize = -1;

	@Override
	protected void createOutputSchema() {
		addFeatureToOutputSchema(TEXT_CONTENT_FIELD, "java.lang.String");
		addFeatureToOutputSchema(TITLE_FIELD, "java.lang.String");
		addFeatureToOutputSchema(TEXT_ENCODING_FIELD, "java.lang.String");

		addExpectedParameter(MAX_EXTRACTED_TEXT_SIZE, "java.lang.String");
	}

	@Override
	protected void createInputSchema() {

		addExpectedParameter("ignoreList", String.class.getName());
		addExpectedParameter("separateLinesByBlocks", String.class.getName());

	}

	@Override
	public void setParameter(String name, Object value) {
		super.setParameter(name, value);
		// These two parameters are forwarded only to the HTML delegate, in addition to being
		// stored here.
		if (name.equals("ignoreList") || name.equals("separateLinesByBlocks")) {
			mimeTypesMap.get("html").setParameter(name, value);
		}
	}

	/**
	 * Keys are full MIME types or the alias "html"; the office keys all map to one shared
	 * extractor instance.
	 */
	Map<String, Extractor> mimeTypesMap = new HashMap<String, Extractor>();

	public PlainTextExtractor(String name, Configuration config) {
		super(name, config);
		// TODO: this should be instantiated dynamically
		mimeTypesMap.put("application/pdf", new NewPDFTextExtractor(name,
				config));
		mimeTypesMap.put("application/x-pdf", new NewPDFTextExtractor(name,
				config));
		mimeTypesMap.put("html", new HTMLTextExtractor(name,
				config));

		Extractor officeEx = new OfficeDocumentTextExtractor(name, config);
		// One office extractor serves every MIME type it reports as supported.
		for (String mime : OfficeDocumentTextExtractor.getSupportedMimeTypes()) {
			mimeTypesMap.put(mime, officeEx);
		}

	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		// Delegates are destroyed after this extractor's own cleanup.
		for (Extractor ex: mimeTypesMap.values()) ex.destroy();
	}

	/**
	 * Maps a detected MIME string to the first map key it contains, e.g. "text/html;
	 * charset=utf-8" becomes "html". If several keys match, which one wins depends on HashMap
	 * order; if none match, the input comes back unchanged.
	 */
	String getDetectedMimeAlias(String detectedMime) {
		for (String mime : mimeTypesMap.keySet()) {
			if (detectedMime.contains(mime)) {
				return mime;
			}
		}
		return detectedMime;
	}

	private void init() {

		// Because initialization runs only once, changes to maxTextSize after the first extract
		// have no effect.
		if (initialized) {
			return;
		}

		Object sizeParam = this.getParameter(MAX_EXTRACTED_TEXT_SIZE);
		if (sizeParam != null) {
			// The parameter must be a String holding an integer; otherwise the cast or the parse
			// throws.
			maxSize = Integer.valueOf((String) sizeParam);
		} else {
			maxSize = DEFAULT_MAX_SIZE;
		}

		initialized = true;
	}

	@Override
	public ExtractionResult extract(ResourceVersion resource)
			throws ExtractionException {

		init();

		/*
		 * WARNING: to support any type of office doc, we need to abstract the
		 * document type
		 */

		String detectedMime = resource.getDetectedMime();

		ExtractionResult result = new ExtractionResult(this.getOutputSchema());

		// return an empty result if no mime type was detected
		if (detectedMime == null) {
			return result;
		}

		detectedMime = getDetectedMimeAlias(detectedMime);

		if (detectedMime != null) {

			// Any parameters after ";" are ignored, so "text/plain; charset=ISO-8859-1" still
			// takes this branch.
			if (detectedMime.split(";")[0].trim().equals("text/plain")) {
				String encoding = null;

				try {

					InputStream is = resource.getContentAsInputStream();
					// Detection reads a separate stream from the resource, and an IOException only
					// falls back to UTF-8.
					encoding = TextEncodingDetection.getEncoding(is);
					is.close();

				} catch (IOException e) {
					LOG.info("Could not detect mime type for text in "
							+ resource.getKey(), e);
				}

				if (encoding == null) {
					encoding = DEFAULT_ENCODING;
				}

				String content = "";
				try {
					content = new String(resource.getContent(maxSize), encoding);
				} catch (UnsupportedEncodingException e) {
					LOG.error(
							"Invalid encoding should never happen! "
									+ resource.getKey(), e);
				}

				// Caps the decoded text by characters, e.g. with maxSize 10 a 25-character string
				// keeps its first 10.
				if (content.length() > maxSize) {
					LOG.info("Stripping extracted content from "
							+ content.length() + " to " + maxSize);
					content = content.substring(0, maxSize);
				}

				result.addFeature(new Feature(TEXT_CONTENT_FIELD, content));
				// Plain text has no title, so an empty title is stored.
				result.addFeature(new Feature(TITLE_FIELD, ""));
				result.addFeature(new Feature(TEXT_ENCODING_FIELD, encoding));

			} else {
				// A MIME type with no delegate leaves the result without features.
				Extractor ex = mimeTypesMap.get(detectedMime);
				if (ex != null) {
					ExtractionResult delegateResult = ex
							.extractVersion(resource);

					String contentField = null;
					String titleField = null;

					// Missing title or content stays null, and the feature is still added with a
					// null value.
					if (delegateResult.getFeature(TITLE_FIELD) != null) {
						titleField = (String) delegateResult.getFeature(
								TITLE_FIELD).getValue();
						if (titleField.length() > maxSize) {
							LOG.info("Stripping title from "
									+ titleField.length() + " to " + maxSize);
							titleField = titleField.substring(0, maxSize);
						}
					}

					if (delegateResult.getFeature(TEXT_CONTENT_FIELD) != null) {
						contentField = (String) delegateResult.getFeature(
								TEXT_CONTENT_FIELD).getValue();
						if (contentField.length() > maxSize) {
							LOG.info("Stripping content from "
									+ contentField.length() + " to " + maxSize);
							contentField = contentField.substring(0, maxSize);
						}
					}

					result.addFeature(new Feature(TEXT_CONTENT_FIELD,
							contentField));
					result.addFeature(new Feature(TITLE_FIELD, titleField));
					// The delegate's encoding feature is copied as-is, without truncation.
					result.addFeature(delegateResult
							.getFeature(TEXT_ENCODING_FIELD));

				}
			}

		}

		return result;
	}

	@Override
	public boolean withTimeOut() {

		// Runs without the inherited timeout mechanism.
		return false;
	}
	
	@Override
	public void setTracker(TrackerNumber tracker)
	{
		super.setTracker(tracker);
		// Each delegate gets the same tracker, so a shared office instance receives it once for
		// every key it is registered under.
		for (String extractor : mimeTypesMap.keySet())
			mimeTypesMap.get(extractor).setTracker(tracker);
	}
}
