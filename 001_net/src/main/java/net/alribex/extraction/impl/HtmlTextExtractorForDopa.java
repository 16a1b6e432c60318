/*
 * Produces the text, title and encoding features of the plain HTML text extractor plus a curated
 * text for NER and a boilerpipe main-content text. extract reads the content twice: a buffered,
 * encoding-sniffed stream feeds three visitors through one DocumentUtil parse, and a second stream
 * from the resource feeds boilerpipe's ArticleExtractor. Parameters set through setParameter are
 * copied into a new text visitor on each call, so they must be set before extract.
 */
package net.alribex.extraction.impl;

import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.TextDocument;
import de.l3s.boilerpipe.extractors.ArticleExtractor;
import de.l3s.boilerpipe.sax.BoilerpipeSAXInput;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.alribex.extraction.util.DocumentUtil;
import net.alribex.extraction.util.TextEncodingDetection;
import net.alribex.extraction.util.document.CuratedForNerExtractionVisitor;
import net.alribex.extraction.util.document.TextContentExtractionVisitor;
import net.alribex.extraction.util.document.TitleExtractionVisitor;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HtmlTextExtractorForDopa extends Extractor {

	// Parameter keys
	public static final String PARAM_IGNORE_LIST = "ignoreList";
	public static final String PARAM_SEPARATE_LINES_BY_BLOCKS = "separateLinesByBlocks";

	private static final String DEFAULT_ENCODING = "UTF-8";
	
	public static final String META_FAMILY = "meta";
	private static final String CONTENT = "content";
	public static final String MIME_QUALIFIER = "detectedMime";

	
	private final DocumentUtil docUtil;
	
	private String[] ignoreList  = null;
	private boolean separateLinesByBlocks = false;
	
	
	
	
	public HtmlTextExtractorForDopa(String name, Configuration config) {
		super(name, config);
		
		this.docUtil = DocumentUtil.getInstance();
	}
	
	

	public static final Log LOG = LogFactory.getLog(HTMLTextExtractor.class);

	@Override
	protected void createInputSchema() {
		addFeatureToInputSchema(META_FAMILY, MIME_QUALIFIER, String.class);
		addFeatureToInputSchema(CONTENT, CONTENT, byte[].class); // TODO : ByteBuffer ?

		addExpectedParameter(PARAM_IGNORE_LIST, String.class.getName());
		addExpectedParameter(PARAM_SEPARATE_LINES_BY_BLOCKS, String.class.getName());
	}
	
	
	@Override
	public ExtractionResult extract(ResourceVersion resource)
			throws ExtractionException {
		// Created first so the early returns give back an empty result instead of null.
		ExtractionResult result = new ExtractionResult(getOutputSchema());
				
		InputStream is = null;
		try {
			is = getKillableInputStream(resource.getContentAsInputStream());
			if(is==null){
				return result;
			}
			// Mark/reset below needs one of these stream types; other streams are wrapped in a 128
			// KiB buffer.
			if (!((is instanceof BufferedInputStream) || (is instanceof ByteArrayInputStream)))
				is = new BufferedInputStream(is, 1024 * 128);
		} catch (IOException ex) {
			LOG.error("Error for: "+resource.getKey(),ex);
			return result;
		}

		String encoding = null;
		// The reset below succeeds only if detection reads no more than 65537 bytes past this
		// mark; beyond that a BufferedInputStream may lose the mark, making the reset throw the
		// RuntimeException.
		is.mark(65537);
		try {
			encoding = TextEncodingDetection.getEncoding(is);
		} catch (IOException ex) {
			LOG.warn("Could not detect text encoding: " + ex.getMessage());
		} finally {
			try {
				is.reset();
			} catch (IOException ex) {
				throw new RuntimeException("Should never happen");
			}
		}
		
		if (encoding==null) encoding = DEFAULT_ENCODING;
		result.addFeature(new Feature("textEncoding", encoding));
		
		TextContentExtractionVisitor textExtractor = new TextContentExtractionVisitor();
		if (ignoreList!=null) textExtractor.addToIgnoreList(ignoreList);
		textExtractor.setSeparateLinesByBlocks(separateLinesByBlocks);
		TitleExtractionVisitor titleExtractor = new TitleExtractionVisitor();
		// Receives the resolved encoding, which cannot be null here because of the UTF-8 fallback
		// above.
		CuratedForNerExtractionVisitor curatedExtractor = new CuratedForNerExtractionVisitor(encoding);
			
		// Stays empty when the stream cannot be opened or boilerpipe fails; those errors are
		// printed and not rethrown, so the other four features are still produced.
		String mainContent ="";
		// Extract the main content using boilerpipe
		try {
			// A separate stream from the resource, independent of the marked and reset one, so
			// boilerpipe's parse does not consume the bytes the visitors read later.
			InputStream contentStream = resource.getContentAsInputStream();
			// No encoding is set on this InputSource, so the detected encoding is not passed to
			// boilerpipe's parser.
			InputSource sourceStream = new InputSource(contentStream);
			try {
				BoilerpipeSAXInput in = new BoilerpipeSAXInput(sourceStream);
				TextDocument doc = in.getTextDocument();
				mainContent = ArticleExtractor.INSTANCE.getText(doc);
				LOG.info("mainContent = "+mainContent);
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (BoilerpipeProcessingException e) {
				e.printStackTrace();
			}

		}catch(IOException e1){
			e1.printStackTrace();
		}
		
		try {
			// Returns true unless runNodeVisitors throws; an ExtractionException then propagates
			// after the finally closes the stream.
			if(! saxTextExtract(is,encoding,textExtractor,curatedExtractor,titleExtractor))
				return result;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// Nothing to do
			}
		}
		

		result.addFeature(new Feature("textContent", textExtractor.getText()));
		result.addFeature(new Feature("textTitle", titleExtractor.getText()));
		result.addFeature(new Feature("curatedForNer", curatedExtractor.getCurated()));
		result.addFeature(new Feature("mainContent",mainContent));
		
		return result;
	}
	
	/**
	 * Same single-parse delegation as the plain extractor, with the curated visitor passed between
	 * the text and title visitors.
	 */
	private boolean  saxTextExtract(InputStream is, String encoding,
			TextContentExtractionVisitor textVisitor,
			CuratedForNerExtractionVisitor curatedExtractor,
			TitleExtractionVisitor titleVisitor) throws ExtractionException {
		docUtil.runNodeVisitors(is, encoding, textVisitor, curatedExtractor,titleVisitor);
		return true;
	}
	
	@Override
	public void setParameter(String name, Object value) {
		super.setParameter(name, value);
		if (name.equals(PARAM_IGNORE_LIST)) {
			// Example: " p, div script " trims and splits on comma/whitespace runs into [p, div,
			// script].
			ignoreList = ((String) value).trim().split("[,\\s]+");
			log.info("Add HTML elements to ignore: " + Arrays.asList(ignoreList));
		} else if (name.equals(PARAM_SEPARATE_LINES_BY_BLOCKS)) {
			// Only exactly "true" or "1" turn this on; any other value, including "TRUE", turns it
			// off.
			separateLinesByBlocks = "true".equals(value) || "1".equals(value);
			log.info("Separate lines by block elements: " + separateLinesByBlocks);
		}
	}
	

	@Override
	public boolean withTimeOut(){
		return true;
	}
	
	@Override
	protected void createOutputSchema(){
		// extract adds textEncoding before parsing and the other four features only after the
		// parse completes.
		addFeatureToOutputSchema("textContent",String.class.getName());
		addFeatureToOutputSchema("curatedForNer",String.class.getName());
		addFeatureToOutputSchema("mainContent",String.class.getName());
		addFeatureToOutputSchema("textTitle",String.class.getName());
		addFeatureToOutputSchema("textEncoding", String.class.getName());
	}
}
