/*
 * Fetches the page at the URL given with -u and has JTidy parse the stream, writing the result as
 * XML to standard output. processInput must run first to set url.
 */
import java.net.URL;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.w3c.tidy.Tidy;

public class TestWrapper {
	
	static String url;
	
	public static void main(String[] args) throws Exception  {
		processInput(args);
		URL urlConnect = new URL(url);

		Tidy tidy = new Tidy();
		// Makes Tidy emit XML instead of HTML.
		tidy.setXmlOut(true);

		tidy.parse(urlConnect.openStream(), System.out);
	}
	
		
	static void processInput(String[] args) throws Exception {
		Options options = new Options();
		options.addOption("u", true, "URL");
		CommandLineParser parser = new PosixParser() ;
		CommandLine cmd = parser.parse(options, args) ;
		if ( cmd.hasOption("help") || !cmd.hasOption("u") ){
			System.out.println(options.getOptions().toString()) ;
			System.exit(1);	
		} 
		
		url = cmd.getOptionValue("u" );
		
	}
}
