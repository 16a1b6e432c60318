/*
 * Line-based parser that reads an annotation listing into Source objects, each holding sample
 * pages with per-page feature annotations plus a separate list of relaxed annotations. Lines are
 * classified by prefix and indentation: "Source :" opens a source, a four-space "Page :" line
 * opens a page, and an eight-space "Feature :" line adds an annotation to the current page. After
 * a "Page : _all" line, lines starting with Feature become relaxed annotations built from
 * comma-separated key:value fields. An empty line or a "no annotations" line closes the current
 * source.
 */
package net.alribex.wrappers;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.alribex.wrappers.structure.Annotation;
import net.alribex.wrappers.structure.SampleAnnotations;
import net.alribex.wrappers.structure.Source;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses the feature annotation file and create
 * structures containing the feature annotation data.
 */
public class ParseAnnotationData {
	
	/**
	 * While this list contains "all", every source is kept; otherwise only sources named here are
	 * parsed.
	 */
	private static final List<String> TARGET_SOURCES = Arrays.asList(
			  "all"
			); 
	
	private static final String DEFAULT_TYPE = "String";
	private static final Log LOG = LogFactory.getLog(ParseAnnotationData.class);
	
	
	public static List<Source> parseAnnotationData(BufferedReader reader) throws IOException {
		
		String line;
		List<Source> sources = new ArrayList<Source>();
		Source source = null;
		SampleAnnotations samplePage = null;
		boolean sourceStarted = false;
		boolean relaxedStarts = false;
		
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("Source :")) {
				
				String sname = line.split(":", 2)[1].trim();
				if(!TARGET_SOURCES.contains("all") && !TARGET_SOURCES.contains(sname)) {
					LOG.info("non-targetted source="+ sname);
					continue;
				}
				
				LOG.info("\n\ntargetted==>"+line);
				sourceStarted = true;
				source = new Source(sname);
				sources.add(source);
			}
			else if (sourceStarted && line.startsWith("    Page :")  && !line.contains("Page : _all") ) {
				samplePage = new SampleAnnotations();
				samplePage.setUrl(line.split(":", 2)[1].trim());
				source.add(samplePage);
			}
			else if (sourceStarted && !relaxedStarts && line.startsWith("        Feature :")) {
				Annotation annotation = new Annotation();
				// Worked example: "        Feature : Price, XPath : //div[@id='p']" splits into "
				// Price" and " XPath : //div[@id='p']", and the final split with limit 2 yields
				// "//div[@id='p']", keeping any colons inside the XPath.
				String[] featurePair = line.split(":", 2)[1].split(",", 2);
				annotation.setFeature(featurePair[0].trim());
				annotation.setXPath(featurePair[1].split(":", 2)[1].trim());

				samplePage.add(annotation);
			}
			
			else if ( sourceStarted && line.contains("Page : _all") ) {
				relaxedStarts = true;
			}
			
			else if (sourceStarted && relaxedStarts && line.trim().startsWith("Feature")) {
				
				Annotation annotation = new Annotation();
				// At most three fields are taken, so only the last field may contain commas.
				String objects[] = line.split(",", 3);
				
				for (String infos : objects) {
					// The limit of 2 keeps any later colons in a relaxed XPath and keeps an empty
					// value after the colon. A field without a colon throws
					// ArrayIndexOutOfBoundsException.
					String[] pair =infos.split(":", 2); 
					String object=pair[0].trim();
					String value = pair[1].trim();
					
					if(object.equals("Feature") ){
						annotation.setFeature(value);
					} else if(object.equals("Xpath")){
						annotation.setXPath(value);
					} else if(object.equals("Type")) {
						
						/**
						 * If the type is empty, instead of null, this one
						 * will get the value String.
						 */
						annotation.setType((value.isEmpty())?DEFAULT_TYPE:value);
					}
					
					
				}
				
				source.addRelaxed(annotation);
				
			} else if (line.isEmpty() || line.startsWith("        no annotations")) {
				samplePage = null;
				sourceStarted = false;
				relaxedStarts = false;
			}
		}
		
		return sources;
	}

}
