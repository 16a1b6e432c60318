/*
 * Extracts plain text and the title from a PDF resource and outputs them as textContent and
 * textTitle, with textEncoding always set to an empty string. The active path parses the content
 * with Tika's PDF parser into a size-limited body handler. When no content stream could be opened,
 * it falls back to the baseline textContent and textTitle already stored on the resource. A second
 * path, chosen by the usePDFBox flag, loads the document with PDFBox instead. Either way, text and
 * title go through cleanString before they are added.
 */
package net.alribex.extraction.impl;

import java.io.IOException;
import java.io.InputStream;

import net.alribex.extraction.impl.util.PDFStripper;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.CloseShieldInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.pdf.PDFParser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

public class NewPDFTextExtractor extends Extractor {

	public static final Log LOG = LogFactory
			.getLog("net.alribex.extraction.impl.PDFTextExtractor");
	
	public static final String BASELINE_FAMILY = "baseline";

	public NewPDFTextExtractor(String fname, Configuration conf) {
		super(fname, conf);
	}

	@Override
	protected void createInputSchema() {
		super.createInputSchema();
		addFeatureToInputSchema(BASELINE_FAMILY, "textContent", String.class);
		addFeatureToInputSchema(BASELINE_FAMILY, "textTitle", String.class);
		addFeatureToInputSchema(BASELINE_FAMILY, "textEncoding", String.class);
	}

	@Override
	protected void createOutputSchema() {
		addFeatureToOutputSchema("textContent", String.class.getName());
		addFeatureToOutputSchema("textTitle", String.class.getName());
		addFeatureToOutputSchema("textEncoding", String.class.getName());
	}
	
	@Override
	public ExtractionResult extract(ResourceVersion resource)
			throws ExtractionException {
		
		String text = null;
        String title = null;
        
        ExtractionResult result = new ExtractionResult(getOutputSchema());
        // Added before any parsing, so every returned result carries this feature, including the
        // early returns.
        result.addFeature(new Feature("textEncoding", ""));

        // switch between the PDFBox stripper and the Tika parser
    	boolean usePDFBox = false;
        
        if(!usePDFBox) {
        	org.apache.tika.parser.pdf.PDFParser parser = new org.apache.tika.parser.pdf.PDFParser();
    		
    		// The handler keeps at most 2*1024*1024 = 2,097,152 characters. Past that limit Tika
    		// raises a SAXException, which is recorded below, and the text collected up to the
    		// limit is still read in the finally block.
    		BodyContentHandler handler = new BodyContentHandler(2*1024*1024);
    		Metadata metadata = new Metadata();
    		ParseContext context = new ParseContext();
    		
    		InputStream is = null;
    		
    		try {
    			is = getKillableInputStream(resource.getContentAsInputStream());
    			//TODO: pass StringBuilder, JavaScript extraction, ect...
    			parser.parse(is, handler, metadata, context);
    		} catch (SAXException e) {
    			setError("General exception in PDF parser: " + e.getMessage(), resource);
    		} catch (TikaException e) {
    			setError("General exception in PDF parser: " + e.getMessage(), resource);
    		} catch (IOException e) {
    			setError("General exception in PDF parser: " + e.getMessage(), resource);
    		} finally {
    			// A non-null stream means parsing was attempted, so the handler's text is kept
    			// even after a parse error. A null stream means opening the content failed before
    			// assignment, so the stored baseline values are used instead.
    			if(is != null){
    				try{
    					is.close();
    				} catch (IOException exce) {}
    				text = handler.toString();
        			title = metadata.get("title");
    			} else {
    				text = resource.getQualifierValue("baseline", "textContent");
    				title = resource.getQualifierValue("baseline", "textTitle");
    			}
    		}
        } else {
    		// TODO: pdfbox PDFStripper
    		InputStream  is = null;
    		
    		try {
    			is = getKillableInputStream(resource.getContentAsInputStream());
    			
    		} catch (IOException e) {
    			setError("Could not get resource input stream " + e.getMessage(), resource);
    			return result;
    		}
    		
    		
    		PDDocument document = null;
    		try {
    			// CloseShieldInputStream keeps the loader from closing is, which is closed
    			// explicitly in the finally block below.
    			document = PDDocument.load(new CloseShieldInputStream(is), true);
    		} catch (IOException e) {
    			setError("General exception in PDF parser: " + e.getMessage(), resource);
    			//TODO: catch memory exceptions and references
    		} finally {
    			if(is!=null)
    				try {
    					is.close();
    				} catch (IOException e) {}
    		}
    		
    		if(document == null)
    			return result;
    		
    		try {
    			PDFStripper stripper = new PDFStripper(true);
    			stripper.setForceParsing(true);
    			stripper.setSuppressDuplicateOverlappingText(false);
    			stripper.setSortByPosition(false);
    			stripper.setWordSeparator(" ");
    			
    			title = document.getDocumentInformation().getTitle();
    			text = stripper.getBufferText();
    		} catch (IOException e) {
    			setError("General exception in PDF parser: " + e.getMessage(), resource);
    			return result;
    		} catch (NullPointerException e) {
    			setError("General exception in PDF parser: " + e.getMessage(), resource);
    			return result;
    		} finally {
    			try {
    				document.close();
    			} catch (IOException exce) {}
    		}	
        }
        
        // With no text, neither textContent nor textTitle is added, and the result holds only
        // textEncoding.
        if(text == null) {
        	return result;
        }
        
        text = cleanString(text);
        // A missing title becomes an empty string, so textTitle is always added whenever
        // textContent is.
        if (title == null) {
            title = "";
        } else {
        	title = cleanString(title);
        }
        result.addFeature(new Feature("textContent", text.toString()));
        result.addFeature(new Feature("textTitle", title));
		
		return result;
	}
	
	/**
	 * Replaces each U+FFFD replacement character with a space and keeps the length unchanged, so a
	 * three-character string with that character in the middle still has three characters, with a
	 * space in the middle.
	 */
	private String cleanString(String s) {
		char[] ch = s.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            // TODO rather than cleaning the string afterwards, try to use
            // stripper and set the proper confs to avoid such cases
            if (ch[i] == '\ufffd') {
                ch[i] = ' ';
            }
        }
        return new String(ch);
	}

}
