/*
 * Runs the parent entity extraction only for URLs that look like site home pages, and counts home
 * and non-home keys in Hadoop counters.
 */
package net.alribex.extraction.impl;

import java.net.URL;
import java.util.regex.Pattern;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;

public class LAWAHomePageEntityExtractor extends AidaRemoteEntityExtractor {

	public LAWAHomePageEntityExtractor(String name, Configuration config) {
		super(name, config);
	}
	
	/**
	 * Example: "/" and "/index.html" match; "/news/index.html" does not, because both patterns are
	 * anchored at the path start and [^/]+ cannot cross a slash.
	 */
	private final static Pattern[] HOME_PAGE_PATH_PATTTERNS = 
			new Pattern[]{
					Pattern.compile("^/$"),
					Pattern.compile("^/index.[^/]+")};

	
	private boolean isHomePage(String urlStr){
		try {
			URL url = new URL(urlStr);
			if (!(url.getProtocol().equals("http") || url.getProtocol().equals("https")))
				return false;
			String path = url.getPath();
			if ("".equals(path)) return true;
			for (Pattern pattern : HOME_PAGE_PATH_PATTTERNS)
				if (pattern.matcher(path).matches())
					return true;
		} catch (Exception ex) {}
		return false;
	}
	
	@Override
	public ExtractionResult extract(ResourceVersion resourceVersion)
			throws ExtractionException {
		
		boolean isHomePage = isHomePage(resourceVersion.getKey());
		
		addToHadoopCounter(isHomePage?"homePageUrl":"nothomePageUrl", 1L);
		return isHomePage ? super.extract(resourceVersion) : new ExtractionResult(getOutputSchema());
		
	}

}
