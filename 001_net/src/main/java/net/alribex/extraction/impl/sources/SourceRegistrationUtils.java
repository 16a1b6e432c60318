/*
 * Parses raw feed bytes into a ROME SyndFeed. When no encoding is given, the stream is marked,
 * handed to the encoding detector, then rewound so the parser reads from the first byte. Failures
 * come back as ExtractionException or FeedException.
 */
package net.alribex.extraction.impl.sources;

import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.alribex.extraction.util.TextEncodingDetection;
import net.alribex.extractor.ExtractionException;

import org.xml.sax.InputSource;

/**
 * Builds syndication feeds from raw content, detecting the text encoding
 * when none is given.
 */
public class SourceRegistrationUtils {
	
    public static final String SOURCEDB_URL_PARAM = "sourcedbUrl";
	public static final String DASHBOARD_URL_PARAM = "dashboardUrl";
	public static final String SOURCEDB_CLUSTER_PARAM = "sourcedbCluster";
    public static final String SOURCEDB_CREDENTIALS_PARAM = "sourcedbCredentials";
	public static final String UTF8NAME = "UTF-8";
    
   public SyndFeed buildSyndFeed (InputStream is)
           throws ExtractionException, FeedException {
	   // Passing null makes the two-argument overload detect the encoding itself.
	   return buildSyndFeed(is, null);
   }

   public SyndFeed buildSyndFeed (InputStream is, String encoding)
           throws ExtractionException, FeedException {
           SyndFeed feed = null;

           try {
                   SyndFeedInput input = new SyndFeedInput();
                   // The stream must be read twice, once for detection and once for parsing, which
                   // needs mark/reset, so a stream without them is wrapped in a buffering one.
                   if (!is.markSupported()) {
                           is = new BufferedInputStream(is);
                   }
                   //  case input stream has more than 64k: use reset/mark
                   is.mark(64 * 1024 + 1);
                   if ( encoding == null ){
                           encoding = detectEncoding(is);
                   }
                   // Rewinds to the mark so the detector's reads are undone; this only works while
                   // those reads stay within the marked read limit.
                   is.reset();
                   feed = input.build(new InputSource(new InputStreamReader(is, encoding)));
           } catch (IOException e) {
                   throw new ExtractionException ("IOException. Nothing can be done.");
           } catch (IllegalArgumentException e){
                   throw new ExtractionException ("IllegalArgumentException. Nothing can be done.");
           }catch (FeedException e){
                   throw new FeedException ("FeedException. Nothing can be done.");
           }

           return feed;
   }

    public String detectEncoding (InputStream is) {
            try {
                    String ret =  TextEncodingDetection.getEncoding(is);
                    // Falls back to UTF-8 both when the detector finds nothing and when reading
                    // fails.
                    if (ret == null) {
                            return UTF8NAME;
                    } else {
                            return ret;
                    }
            } catch (IOException ex) {
                    return UTF8NAME;
            }
    }    	
}
