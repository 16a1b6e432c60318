/*
 * Turns each fetched feed resource into item-index documents. extract parses the stored content
 * with SourceRegistrationUtils, maps every entry that has a link to a field map, and hands that
 * map to a bulk indexer. The map holds the entry's text, its dates in seconds, the feed URL, a
 * hash of the link, the crawl timestamp, and its image and category lists. The factory and indexer
 * are created in checkExtractorAvailability, so that call must come before extract, and destroy
 * closes the indexer. The output feature reports how many entries were indexed for the resource.
 */
package net.alribex.extraction.impl.sources;

import com.sun.syndication.feed.synd.SyndCategoryImpl;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEnclosure;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.FTFactory;
import net.alribex.ftindex.indexing.Indexer;
import net.alribex.ftindex.indexing.IndexingException;
import net.alribex.hbase.ResourceVersion;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add an item document to the item index
 */
public class SourceItemsExtractor extends Extractor {

	/**
	 * Feature name under which the per-resource count of indexed entries is reported; it is
	 * declared as Integer in the output schema.
	 */
	public static final String INDEX_FEATURE = "itemsIndexed";
	private static final Logger LOG = LoggerFactory.getLogger(SourceItemsExtractor.class);
	private FTFactory factory = null;
	private Indexer indexer = null;
	/**
	 * Set by init on the first extract call, so the registration helper is built lazily, once per
	 * instance.
	 */
	private boolean initialized = false;
	private SourceRegistrationUtils registrationUtils;

	public SourceItemsExtractor(String name, Configuration config) {
		super(name, config);
	}
	
	private void init() {
		registrationUtils = new SourceRegistrationUtils();
		initialized = true;
	}
    
    @Override
    public ExtractionResult extract(ResourceVersion resource) throws ExtractionException {
    	
		// Built before anything else so that every early return still hands back a result matching
		// the output schema.
		ExtractionResult results = new ExtractionResult(getOutputSchema());

		if (! initialized)
			init();
		
		//get the source url
		String feedurl = resource.getKey();
		//build the syndFeed associated to the resource
		SyndFeed feed;
		// Any parse or build failure ends processing of this resource: the counter is bumped and
		// an empty result is returned, so nothing from this feed is indexed.
		try{
			feed = registrationUtils.buildSyndFeed(resource.getContentAsInputStream());	
		}catch(Exception e){
			addToHadoopCounter("FeedBuildingOrParsingException", 1L);
			LOG.info("FeedBuildingException occurring for "+feedurl + "\ncause: " + e.getMessage());
			return results;
		}
		
		int itemsIndexed = 0;
		
		List <SyndEntry> entries = feed.getEntries();

		for (SyndEntry syndEntry: entries) {
			// LinkedHashMap keeps the fields in the order they are put, and that order is what
			// setValuesFrom receives.
			Map<String,Object> values = new LinkedHashMap<String,Object>();
			//get all the item fields and index them
			String title = syndEntry.getTitle();
			String author = syndEntry.getAuthor();
			SyndContent description = syndEntry.getDescription();
			Date pusblishedDate = syndEntry.getPublishedDate();
			Date updatedDate = syndEntry.getUpdatedDate();
			String itemLink =  syndEntry.getLink();
			// Entries without a link are skipped entirely; title, author, description and dates
			// are optional and are only added when present.
			if (itemLink == null) continue;
			if(title != null)values.put("title", title);
			if(author != null)values.put("author", author);
			if(description != null) values.put("description", description.getValue());
			// Dates are stored as whole seconds since the epoch by integer division, so 1500 ms
			// becomes 1.
			if(pusblishedDate != null)values.put("published", pusblishedDate.getTime()/1000);
			if(updatedDate != null)values.put("updated", updatedDate.getTime()/1000);
			values.put("url", itemLink);
			values.put("source_url", feedurl);
			// The shingle is the hash of the item link, so entries with the same link get the same
			// value; entries without a link are skipped above.
			values.put("shingle", itemLink.hashCode());
			// Every entry of one resource gets the same crawl timestamp, the one from the resource
			// version being processed.
			values.put("crawled", resource.getVersion().getTimestamp());
			
			// manage image
			Set<String> imgSet = new HashSet<String>();
			for(Object enclosureObj : syndEntry.getEnclosures()){
				SyndEnclosure enclosure = (SyndEnclosure) enclosureObj;
				// Only enclosures whose type starts with "image" are kept.
				String enclosureType = enclosure.getType();
				if (enclosureType != null && enclosureType.startsWith("image")){
					imgSet.add(enclosure.getUrl());
				}
			}
			// The set drops duplicate image URLs, the join follows HashSet iteration order, and
			// with no image enclosures the field is an empty string.
			values.put("image_urls", StringUtils.join(imgSet, " "));
			
			
			// manage categories
			Set<String> categoriesSet = new HashSet<String>();
			SyndCategoryImpl category;
			for(Object categoryObj : syndEntry.getCategories()){
				// Each category object is cast to SyndCategoryImpl, so the feed's entries must
				// supply that class.
				category = (SyndCategoryImpl) categoryObj;
				categoriesSet.add(category.getName());
			}
			
			// Category names are deduplicated and joined with single spaces, in HashSet iteration
			// order.
			values.put("categories" , StringUtils.join(categoriesSet, " "));
			// A failed indexDoc is counted and logged, and the loop moves on to the next entry;
			// only successful calls raise itemsIndexed.
			try {
				FTDocument doc = factory.createDocument();
				doc.setValuesFrom(values);
				indexer.indexDoc(doc);
				++itemsIndexed;
			} catch (IndexingException ex) {
				addToHadoopCounter("IndexingException", 1L);
				java.util.logging.Logger.getLogger(SourceItemsExtractor.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage());
			}
			
		}
		// A resource where no entry was indexed yields a result without the feature, not a zero
		// count.
		if( itemsIndexed != 0)
			results.addFeature(new Feature(INDEX_FEATURE, itemsIndexed));
		
		return results;
	}
	
	@Override
	public boolean withTimeOut() {
		return false;
	}
	
	@Override
	public boolean checkExtractorAvailability() {
		// The item-index factory and indexer are opened here rather than in the constructor, and
		// only after the base class reports the extractor available; documents are then sent in
		// bulk batches of 100.
		if (! super.checkExtractorAvailability())
			return false;
		factory = FTFactory.newInstance(config, FTFactory.IndexType.item);
		indexer = factory.createIndexer();
		indexer.initBulkIndexing();
		indexer.setBulkIndexBatchSize(100);
		LOG.info(" -- availability checked.");
		return true;
	}
	
	@Override
	protected void createOutputSchema() {
		addFeatureToOutputSchema(INDEX_FEATURE, Integer.class.getName());
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// indexer is still null when checkExtractorAvailability never ran or returned early; a
		// close failure surfaces as an unchecked exception.
		if (indexer != null) {
			try {
				indexer.close();
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}
	}
}
