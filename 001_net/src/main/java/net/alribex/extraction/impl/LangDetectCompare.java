/*
 * Compares language guesses for one page: a stored language value versus detection on the decoded
 * HTML, on the raw bytes and on the stored plain text. A stored encoding is reused when present,
 * otherwise one is sniffed, and encoding and language detection are timed in a private metrics
 * registry. The detector is created in checkExtractorAvailability, which must run before extract.
 * A timer report is logged at most about once a minute and again in destroy, which also copies
 * totals to Hadoop counters.
 */
package net.alribex.extraction.impl;

import com.yammer.metrics.core.MetricPredicate;
import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.core.Timer;
import com.yammer.metrics.core.TimerContext;
import com.yammer.metrics.reporting.ConsoleReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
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

import org.apache.hadoop.conf.Configuration;

public class LangDetectCompare extends Extractor {

	
	public static final String UTF8NAME = "UTF-8";
	private static final Charset UTF8 = Charset.forName(UTF8NAME);
	private Detector detector ;
	
	private final MetricsRegistry registry ;
	private final Timer timeForEncodeDetection;
	private final Timer timeForLangDetection;
	/**
	 * Collects ConsoleReporter output in memory so it can go to the log; it is reset before each
	 * run so a log entry holds only that report.
	 */
	private final ByteArrayOutputStream reportOut ;
	private final ConsoleReporter reporter;

	public LangDetectCompare(String name, Configuration config) {
		super(name, config);
		
		registry = new MetricsRegistry();
		timeForEncodeDetection = registry.newTimer(TextEncodingDetection.class, "getEncoding");
		timeForLangDetection = registry.newTimer(Detector.class, "detect");
		reportOut = new ByteArrayOutputStream();
		reporter = new ConsoleReporter(registry,new PrintStream(reportOut),MetricPredicate.ALL);
		
	}

	@Override
	protected void createInputSchema() {
		addFeatureToInputSchema("content","content",byte[].class);
		addFeatureToInputSchema("meta","language",String.class);
		addFeatureToInputSchema("baseline","textEncoding",String.class);
		addFeatureToInputSchema("baseline","textContent",String.class);
	}
	
	@Override
	protected void createOutputSchema(){
		addFeatureToOutputSchema("MemoryBot",String.class.getName());
		addFeatureToOutputSchema("UTF8HTML",String.class.getName());
		addFeatureToOutputSchema("UTF8Plain",String.class.getName());
		addFeatureToOutputSchema("RAWHTML",String.class.getName());
		addFeatureToOutputSchema("Encoding",String.class.getName());
	}

	@Override
	public boolean checkExtractorAvailability(){
		detector = Detector.newInstance();
		return super.checkExtractorAvailability();
	}
	
	/**
	 * Starts at 0, so the first extract always logs a report, the current time being far more than
	 * 60000 ms past the epoch.
	 */
	private long lastReport = 0;

	
	@Override
	public ExtractionResult extract(ResourceVersion resourceVersion)
			throws ExtractionException {
		final byte[] content = resourceVersion.getContent();
		// The stored baseline encoding wins; detectEncoding runs, and is timed, only when that
		// column is absent.
		final String encoding = 
				resourceVersion.hasQualifierValue("baseline", "textEncoding")  ?  (String) resourceVersion.getQualifierValue("baseline", "textEncoding")
				: detectEncoding(content,resourceVersion.getKey());
		final String utf8Content = new String(content,getCharSet(encoding));
		// Only detection on the decoded text is timed; the raw-byte and plain-text detections
		// below are outside this timer.
		TimerContext time = timeForLangDetection.time();
		final String lang = detector.detectWithSummary(utf8Content,false).languages[0].code;
		
		time.stop();
		
		final String langFromRaw = detector.detect(content,false,false).code;
		final String plainText = resourceVersion.getQualifierValue("baseline", "textContent");
		// Empty string rather than null when no plain text is stored, so UTF8Plain gets a value in
		// this case too.
		final String langFromPlain = plainText!=null ? detector.detect(plainText,true,false).code :"";
		final String langFromMBot = resourceVersion.getQualifierValue("meta", "language");
		
		
		
		if(System.currentTimeMillis()-lastReport > 60000){
			lastReport = System.currentTimeMillis();
			reportOut.reset();
			reporter.run();
			log.info("\n"+reportOut.toString());
		}
		
		
		ExtractionResult result = new ExtractionResult(getOutputSchema());
	
		// Without a stored language value the result has no features, although every detection
		// above has already run.
		if(langFromMBot!=null){
			result.addFeature(new Feature("MemoryBot",langFromMBot));
			result.addFeature(new Feature("UTF8HTML",lang));
			result.addFeature(new Feature("UTF8Plain",langFromPlain));
			result.addFeature(new Feature("RAWHTML",langFromRaw));
			result.addFeature(new Feature("Encoding",encoding));
		}
		
		return result;
	}
	
	@Override
	public void destroy(){
		// Totals cover this instance only, since the registry is private to it.
		addToHadoopCounter("Detect encoding (ms)", (long)timeForEncodeDetection.sum());
		addToHadoopCounter("Detect encoding (count)", timeForEncodeDetection.count());
		addToHadoopCounter("Detect Language (ms)", (long)timeForLangDetection.sum());
		addToHadoopCounter("Detect Language (count)", timeForLangDetection.count());
		reportOut.reset();
		reporter.run();
		log.info("\n"+reportOut.toString());
		reporter.shutdown();
		registry.shutdown();
		super.destroy();
	}
	
	
	
	
	private String detectEncoding(byte[] content,String url){
		final TimerContext time = timeForEncodeDetection.time();
		try{
		final String encoding = TextEncodingDetection.getEncoding(new ByteArrayInputStream(content));
		// A null detection and an IOException both fall back to UTF-8, differing only in log
		// level; the finally stops the timer either way.
		if(encoding!=null) return encoding;
		log.info("Cannot identify encoding of "+url+". Use "+UTF8NAME+".");
		return UTF8NAME;
		}catch(IOException ex){
			log.warn("Failed to identify encoding of "+url+" - "+ex.getMessage()+". Use "+UTF8NAME+".");
			return UTF8NAME;
		}
		finally{
			time.stop();
		}
	}
	
	private final Map<String,Charset> charSets = new HashMap<String,Charset>();
	
	/**
	 * Example: "ISO-8859-1" is resolved once and then served from charSets; an unknown name logs a
	 * warning and returns UTF-8 through the recursive call without caching the unknown name, so
	 * the warning repeats on each such resource.
	 */
	private Charset getCharSet(String encoding){
		Charset charset = charSets.get(encoding);
		if(charset!=null) return charset; //cached to keep lookups fast
		try{
			charset=Charset.forName(encoding);
		}catch(Exception ex){
			log.warn("Unsupported charset: "+encoding+". Use "+UTF8NAME);
			return getCharSet(UTF8NAME);
		}
		charSets.put(encoding, charset);
		return charset;
	}
	
}
