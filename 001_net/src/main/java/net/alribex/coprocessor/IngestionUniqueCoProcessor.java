package net.alribex.coprocessor;

import net.alribex.hbase.CoProcessor;
import net.alribex.hbase.CoProcessorException;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Check that the resource version is unique based on ingestionId.
 */
public class IngestionUniqueCoProcessor implements CoProcessor {
	
	/**
	 * Set by configure; while it is null, finish publishes nothing.
	 */
	private Reducer.Context context;

	private long unique = 0;
	private long uniqueUsuable = 0;
	private long withSameIngestionId = 0;
	private long withDifferentIngestionId = 0;

	@Override
	public RowSchema getReferenceSchema() {
		RowSchema schema = new RowSchema();
		schema.addQualifier("ingestionId", "meta", String.class);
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
		
		//the reference resource is the version with no ingestion id. It means that either the reference was not present or it was bogus
		if(reference == null){
			// Unlike the crawlId processor, no counter is kept for a missing reference; only the
			// unique counts change.
			logUnique(updatedResource.getLatestRowVersion(ResourceVersion.class));
			return updatedResource;				
		}else if(!reference.hasQualifierValue("meta", "ingestionId")){
			logUnique(updatedResource.getLatestRowVersion(ResourceVersion.class));
			return updatedResource;				
		}
		
		//we have a reference resource with an ingestion id -> check that the ingestion id of the updated resource is the same
		String refIngestionId = reference.getQualifierValue("meta", "ingestionId");
		
		//check that the update resource actually has an Ingestion Id qualifier
		resVersion = updatedResource.getLatestRowVersion(ResourceVersion.class);
		if(resVersion == null){
			return updatedResource;	
		}else if(!resVersion.hasQualifierValue("meta", "ingestionId")){
			logUnique(resVersion);
			return updatedResource;				
		}
		
		//we have an updated resource with an ingestion id -> check that it is the same as the reference
		String updateIngestionId = resVersion.getQualifierValue("meta", "ingestionId");
		// A null ingestionId on the updated version counts as matching the reference and is not
		// logged as unique.
		if(updateIngestionId != null && !updateIngestionId.equals(refIngestionId)){
			withDifferentIngestionId++;
			logUnique(resVersion);
			return updatedResource;				
		}else{
			withSameIngestionId++;
		}
			
		//we have an updated resource from the same ingestion id -> don't do anything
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
			context.getCounter("net.alribex", "New Unique Urls (by ingestionId)").setValue(unique);
			context.getCounter("net.alribex", "New Unique Usuable Urls (by ingestionId)").setValue(uniqueUsuable);
			
			//we don't count without reference, no ingestion id, without version
			context.getCounter("net.alribex", "CrawlID: With same ingestionId").setValue(withSameIngestionId);
			context.getCounter("net.alribex", "CrawlID: With different ingestionId").setValue(withDifferentIngestionId);
		}
	}

}
