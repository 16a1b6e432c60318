/*
 * Fetches a URL as a Resource version and echoes its raw content. It then runs the MIME type
 * extractor, followed by the extractor chosen with -e, printing every feature named in each
 * extractor's output schema. processInput must run first because it fills the static url and
 * extractorCode.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

import net.alribex.IMConfiguration;
import net.alribex.extraction.impl.MimeTypeExtractor;
import net.alribex.extraction.impl.ParsedUrlExtractor;
import net.alribex.extraction.impl.PlainTextExtractor;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;

public class TestExtractor {
	/**
	 * Both are set by processInput from -u and -e before main uses them.
	 */
	static String url;
	static String extractorCode;
	
	public static void main(String[] args) throws Exception  {
		processInput(args);
		IMConfiguration.logPlatformInformation();

		URL urlConnect = new URL(url);
		Resource res = new Resource();

		Extractor extractor = null;
		// The same ResourceVersion is passed to both the MIME extractor and the chosen extractor.
		ResourceVersion resVersion = res.setFromUrl(urlConnect);
		BufferedReader in = new BufferedReader(new InputStreamReader(resVersion.getContentAsInputStream()));
		String line = null;
		while((line = in.readLine()) != null) {
			System.out.println(line);
		}
		in.close();

		/* Get MIME type */
		String mimeType = new String();
		MimeTypeExtractor mimeTypeExtr = new MimeTypeExtractor("MIME Extractor", new Configuration());
		Map<String,String> mimeSchema = mimeTypeExtr.getOutputSchema().getExtractionSchema();
		ExtractionResult mimeTypeResults = mimeTypeExtr.extract(resVersion);
		System.out.println("Schema " + mimeSchema);
		System.out.println("Found an extraction result" + mimeTypeResults);
		// mimeType keeps the value of the last schema feature visited, so with several keys the
		// earlier values are overwritten.
		for(String featureName : mimeSchema.keySet()) {
			System.out.println("Look for feature " + featureName);
			Feature feature = mimeTypeResults.getFeature(featureName);
			mimeType = feature.getValue().toString();
		}
		System.out.println("MIME type: " + mimeType);

		// Only "plaintext" and "parsedurl" set an extractor; any other code is reported as unknown
		// and the program exits.
		if(extractorCode.equals("plaintext")) {
			extractor = new PlainTextExtractor("Plain Text Extractor", new Configuration());
			System.out.println("Apply Plain text extractor ");
		}
		else if (extractorCode.equals("parsedurl")) {
			extractor = new ParsedUrlExtractor("Parsed URL", new Configuration());
			System.out.println("Apply Parsed URL extractor ");
		}
		else {
			System.out.println("Unknown extractor code: " + extractorCode);
			System.exit(1);
		}

		// extractor is non-null here, because the only other branch exits.
		ExtractionResult extractionResult = extractor.extract(resVersion);
		Map<String,String> exSchema = extractor.getOutputSchema().getExtractionSchema();

		for(String featureName:exSchema.keySet()) {
			System.out.println("Search for feature " + featureName);
			Feature feature = extractionResult.getFeature(featureName);
			String value;
			if(feature != null) {
				// Line breaks become spaces so that each value prints on one line; "a\nb" becomes
				// "a b".
				value = feature.getValue().toString().replaceAll("(\\r|\\n)", " ").trim();
			}
			else {
				value = "";
			}

			// A missing feature and an empty value both produce the same message.
			if(value.isEmpty()) {
				value = "Sorry, no result for this feature. Is the MIME type of this URL compatible with this extractor?";
			}
			System.out.println("Value for feature " + featureName + " = " + value);
		}

	}
	

	
	static void processInput(String[] args) throws Exception {
		Options options = new Options();
		options.addOption("u", true, "URL");
		options.addOption("e", true, "Extractor code (plaintext|parseurl|classification)");
		CommandLineParser parser = new PosixParser() ;
		CommandLine cmd = parser.parse(options, args) ;
		// Without both -u and -e, it prints the registered options and exits with status 1.
		if ( cmd.hasOption("help") || !cmd.hasOption("u") || !cmd.hasOption("e") ){
			System.out.println(options.getOptions().toString()) ;
			System.exit(1);	
		} 
		
		url = cmd.getOptionValue("u" );
		extractorCode = cmd.getOptionValue("e");
		
	}

}
