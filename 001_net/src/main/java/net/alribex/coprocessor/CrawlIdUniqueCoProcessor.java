package net.alribex.coprocessor;

import net.alribex.hbase.CoProcessor;
import net.alribex.hbase.CoProcessorException;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Check that the resource version comes from the same crawl id as the reference.
 */
public class CrawlIdUniqueCoProcessor implements CoProcessor {
	
	/**
	 * Set by configure; it stays null if configure is never called, and then finish writes no
	 * counters.
	 */
	private Reducer.Context context;

	/**
	 * The counters accumulate for the lifetime of the instance and are written only once, in
	 * finish.
	 */
	private long unique = 0;
	private long uniqueUsuable = 0;
	private long withoutReference = 0;
	private long withoutUpdateVersion = 0;
	private long withoutCrawlId = 0;
	private long withSameCrawlId = 0;
	private long withDifferentCrawlId = 0;

	@Override
	public RowSchema getReferenceSchema() {
		RowSchema schema = new RowSchema();
		schema.addQualifier("crawlId", "meta", String.class);
		return schema;
	}

	@Override
	public RowSchema getOutputSchema() {
		return new RowSchema();
	}

	@Override
	public void configure(Reducer.Context ctx, Configuration conf) {
		this.context = ctx;
	}

	@Override
	public Resource process(Resource updatedResource, ResourceVersion reference) throws CoProcessorException {
		
		ResourceVersion resVersion;
		
		//the reference resource is the version with no crawl id. It means that either the reference was not present or it was bogus
		if(reference == null){
			withoutReference++;
			// A missing reference or a reference without crawlId counts the latest updated version
			// as new and unique.
			logUnique(updatedResource.getLatestRowVersion(ResourceVersion.class));
			return updatedResource;				
		}else if(!reference.hasQualifierValue("meta", "crawlId")){
			withoutReference++;
			logUnique(updatedResource.getLatestRowVersion(ResourceVersion.class));
			return updatedResource;				
		}
		
		//we have a reference resource with a crawl Id -> check that the crawlId of the updated resource is the same
		String refCrawlId = reference.getQualifierValue("meta", "crawlId");
		
		//check that the update resource actually has an CrawlID qualifier
		resVersion = updatedResource.getLatestRowVersion(ResourceVersion.class);
		if(resVersion == null){
			// With no updated version there is nothing to count as unique, so only this counter is
			// increased.
			withoutUpdateVersion++;
			return updatedResource;	
		}else if(!resVersion.hasQualifierValue("meta", "crawlId")){
			withoutCrawlId++;
			logUnique(resVersion);
			return updatedResource;				
		}
		
		//we have an updated resource with a crawlId -> check that it is the same as the reference
		String updateCrawlId = resVersion.getQualifierValue("meta", "crawlId");
		// A null crawlId on the updated version falls through to the same-crawlId branch, and so
		// does not count as unique.
		if(updateCrawlId != null && !updateCrawlId.equals(refCrawlId)){
			withDifferentCrawlId++;
			logUnique(resVersion);
			return updatedResource;				
		}else{
			withSameCrawlId++;
		}
			
		//we have an updated resource from the same crawlId -> don't do anything
		return updatedResource;
	}
	
	private void logUnique(ResourceVersion version){
		//something else than no resource was given
		if(version != null){
			
			//increment the number of unique
			unique+=1;
			
			//if the resource has a text fingerprint (not empty page) it is usable
			if(version.hasQualifierValue("meta", "textFingerprint")) {
				uniqueUsuable++;
			}
		}
	}

	@Override
	public void finish() {
		if (context != null) {
			// setValue overwrites the counter, so each instance's totals replace rather than add
			// to earlier values.
			context.getCounter("net.alribex", "New Unique Urls (by crawlId)").setValue(unique);
			context.getCounter("net.alribex", "New Unique Usuable Urls (by crawlId)").setValue(uniqueUsuable);
			
			context.getCounter("net.alribex", "CrawlID: Without reference").setValue(withoutReference);
			context.getCounter("net.alribex", "CrawlID: Without updated version").setValue(withoutUpdateVersion);
			context.getCounter("net.alribex", "CrawlID: Without crawlId").setValue(withoutCrawlId);
			context.getCounter("net.alribex", "CrawlID: With same crawlId").setValue(withSameCrawlId);
			context.getCounter("net.alribex", "CrawlID: With different crawlId").setValue(withDifferentCrawlId);
		}
	}

}
