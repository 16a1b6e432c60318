package net.alribex.extraction.impl;

import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.InputStream;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;

public class FeedExtractor extends Extractor {

	public FeedExtractor(String configurationURI, Configuration conf) {
		super(configurationURI, conf);
	}

	static final String TITLE_FEATURE = "title";
	static final String AUTHOR_FEATURE = "author";
	static final String DESCRIPTION_FEATURE = "description";
	static final String PUB_DATE_FEATURE = "pubDate";
	static final String COPYRIGHT_FEATURE = "copyright";

	@Override
	protected void createOutputSchema() {
		addFeatureToOutputSchema(TITLE_FEATURE, "java.lang.String");
		addFeatureToOutputSchema(AUTHOR_FEATURE, "java.lang.String");
		addFeatureToOutputSchema(DESCRIPTION_FEATURE, "java.lang.String");
		addFeatureToOutputSchema(PUB_DATE_FEATURE, "java.lang.String");
		addFeatureToOutputSchema(COPYRIGHT_FEATURE, "java.lang.String");
	}

	@Override
	public boolean withTimeOut() {
		return false;
	}

	@Override
	public ExtractionResult extract(ResourceVersion resource)
			throws ExtractionException {
		ExtractionResult result = new ExtractionResult(this.getOutputSchema());

		try {
			InputStream is = resource.getContentAsInputStream();
			SyndFeedInput input = new SyndFeedInput();
			// XmlReader works out the character encoding of the stream before SyndFeedInput builds
			// the feed from it.
			SyndFeed feed = input.build(new XmlReader(is));

			if (feed.getTitle() != null)
				result.addFeature(new Feature(TITLE_FEATURE, feed.getTitle()));
			if (feed.getAuthor() != null)
				result.addFeature(new Feature(AUTHOR_FEATURE, feed.getAuthor()));
			if (feed.getDescription() != null)
				result.addFeature(new Feature(DESCRIPTION_FEATURE, feed
						.getDescription()));
			// The publication date is stored via Date.toString, so its text depends on the JVM's
			// default time zone.
			if (feed.getPublishedDate() != null)
				result.addFeature(new Feature(PUB_DATE_FEATURE, feed
						.getPublishedDate().toString()));
			if (feed.getCopyright() != null)
				result.addFeature(new Feature(COPYRIGHT_FEATURE, feed
						.getCopyright()));

			is.close();
		} catch (Exception ex) {
			// The result is returned as built so far. Because the feed is parsed before any
			// feature is added, a parse error leaves it empty.
			this.setError(ex.getMessage(), resource);
		}

		return result;
	}

}
