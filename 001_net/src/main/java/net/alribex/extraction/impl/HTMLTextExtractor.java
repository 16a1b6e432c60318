/*
 * Turns an HTML resource's raw bytes into plain text, a title and the detected character encoding.
 * extract wraps the content stream so it supports mark/reset, sniffs the encoding from its start,
 * rewinds, then lets DocumentUtil drive a text visitor and a title visitor over one parse. The
 * ignore list and block-separation flag reach the text visitor only if setParameter ran before
 * extract, because both are copied into a fresh visitor on every call.
 */
package net.alribex.extraction.impl;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.alribex.extraction.util.DocumentUtil;
import net.alribex.extraction.util.TextEncodingDetection;
import net.alribex.extraction.util.document.TextContentExtractionVisitor;
import net.alribex.extraction.util.document.TitleExtractionVisitor;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.NotFoundException;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.Version;
import net.alribex.utils.HostNameReverser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;

public class HTMLTextExtractor extends Extractor {

	// Parameter keys
	public static final String PARAM_IGNORE_LIST = "ignoreList";
	public static final String PARAM_SEPARATE_LINES_BY_BLOCKS = "separateLinesByBlocks";

	/**
	 * Fallback when detection throws or returns null, so textEncoding is never null in the result.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";
	
	public static final String META_FAMILY = "meta";
	public static final String MIME_QUALIFIER = "detectedMime";
	
	private static final String CONTENT = "content";
	

	private final DocumentUtil docUtil;
	
	/**
	 * Null until PARAM_IGNORE_LIST is set; while null, addToIgnoreList is not called at all.
	 */
	private String[] ignoreList  = null;
	private boolean separateLinesByBlocks = false;


	
	
	public HTMLTextExtractor(String name, Configuration config) {
		super(name, config);
		
		this.docUtil = DocumentUtil.getInstance();
	}
	
	@Override
	protected void createOutputSchema() {
		addFeatureToOutputSchema("textContent", "java.lang.String");
		addFeatureToOutputSchema("textTitle", "java.lang.String");
		addFeatureToOutputSchema("textEncoding", "java.lang.String");
	}


	public static final Log LOG = LogFactory.getLog(HTMLTextExtractor.class);
	
	
	
	@Override
	public ExtractionResult extract(ResourceVersion resource)
			throws ExtractionException {
		// Built from the output schema up front so each early return hands back a result with no
		// features rather than null.
		ExtractionResult result = new ExtractionResult(getOutputSchema());
				
		InputStream is = null;
		try {
			is = getKillableInputStream(resource.getContentAsInputStream());
			if(is==null){
				return result;
			}
			// Encoding detection below needs mark/reset; both listed stream types support it,
			// anything else gets a 128 KiB buffer.
			if (!((is instanceof BufferedInputStream) || (is instanceof ByteArrayInputStream)))
				is = new BufferedInputStream(is, 1024 * 128);
		} catch (IOException ex) {
			LOG.error("Error for: "+resource.getKey(),ex);
			return result;
		}

		String encoding = null;
		// The reset in the finally block works only while detection has read no more than 65537
		// bytes past this mark; for a BufferedInputStream, reading further may drop the mark and
		// turn the reset into a RuntimeException.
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
		
		// Fresh visitors on each call hold the per-document text, so consecutive resources never
		// share collected output.
		TextContentExtractionVisitor textExtractor = new TextContentExtractionVisitor();
		if (ignoreList!=null) textExtractor.addToIgnoreList(ignoreList);
		textExtractor.setSeparateLinesByBlocks(separateLinesByBlocks);
		TitleExtractionVisitor titleExtractor = new TitleExtractionVisitor();
		
		// saxTextExtract returns true unless runNodeVisitors throws; an ExtractionException then
		// leaves extract, after the finally has closed the stream.
		try {
			if(! saxTextExtract(is,encoding,textExtractor,titleExtractor))
				return result;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// Nothing to do
			}
		}
		String title = titleExtractor.getText();
		String text = textExtractor.getText();
		result.addFeature(new Feature("textContent", text));
		result.addFeature(new Feature("textTitle", title));
		return result;
	}
	
	/**
	 * Delegates the single parse to DocumentUtil.runNodeVisitors; the visitors keep what they
	 * collect and extract reads it back.
	 */
	private boolean  saxTextExtract(InputStream is, String encoding,
			TextContentExtractionVisitor textVisitor,
			TitleExtractionVisitor titleVisitor) throws ExtractionException {
	    docUtil.runNodeVisitors(is, encoding, textVisitor, titleVisitor);
		return true;
	}



	


	@Override
	protected void createInputSchema() {
		addFeatureToInputSchema(META_FAMILY, MIME_QUALIFIER, String.class);
		addFeatureToInputSchema(CONTENT, CONTENT, byte[].class); // TODO : ByteBuffer ?

		addExpectedParameter(PARAM_IGNORE_LIST, String.class.getName());
		addExpectedParameter(PARAM_SEPARATE_LINES_BY_BLOCKS, String.class.getName());
	}
	

	
	

	@Override
	public void setParameter(String name, Object value) {
		super.setParameter(name, value);
		if (name.equals(PARAM_IGNORE_LIST)) {
			// Example: "script, style  iframe" is trimmed and split on runs of commas and
			// whitespace into [script, style, iframe]; an empty value gives one empty-string
			// entry.
			ignoreList = ((String) value).trim().split("[,\\s]+");
			log.info("Add HTML elements to ignore: " + Arrays.asList(ignoreList));
		} else if (name.equals(PARAM_SEPARATE_LINES_BY_BLOCKS)) {
			// Only the exact strings "true" or "1" enable it; "TRUE", "yes" or a non-String value
			// all leave it false.
			separateLinesByBlocks = "true".equals(value) || "1".equals(value);
			log.info("Separate lines by block elements: " + separateLinesByBlocks);
		}
	}
	
	
	@Override
	public boolean withTimeOut(){
		return true;
	}
	
	
	
	//test method 
	public static void main(String[] args)throws MasterNotRunningException, MasterNotRunningException, ZooKeeperConnectionException, IOException, InstantiationException, IllegalAccessException, ExtractionException, TimeoutException
	{
				// Looks the row up by the plain URL and, on NotFoundException, retries with the
				// host-reversed key.
				ResourceColl coll = new ResourceColl(new Configuration());
				coll.useTable("tiscali_crawl_it");
				String url = "http://www.canalenapoli.it/news/taglialatela-julio-cesar-grande-portiere-i-diritti-dimmagine-sono-un-problema-77157";
				Resource res ;
				try{
					res = coll.getRow(url); 
				}catch(NotFoundException ex){
					res = coll.getRow(HostNameReverser.reverse(url));
				}
				// No setParameter calls are made, so the ignore list stays null and block
				// separation stays off.
				HTMLTextExtractor metaExtractor = new HTMLTextExtractor("htmlExtractor",new Configuration());
				Map<Version,ExtractionResult> extract = metaExtractor.extract(res);
				System.out.println(extract);
		
	}
	

	
	
}
