/*
 * Keeps only the latest ResourceVersion of each resource by collecting the Version of every other
 * row version and then removing those from the resource, which is returned. Its schemas are empty
 * and configure and finish do nothing.
 */
package net.alribex.coprocessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.alribex.hbase.CoProcessor;
import net.alribex.hbase.CoProcessorException;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Version;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Reducer;

public class OnlyKeepMostRecentCoProcessor implements CoProcessor {

	@Override
	public RowSchema getReferenceSchema() {
		return new RowSchema();
	}

	@Override
	public RowSchema getOutputSchema() {
		return new RowSchema();
	}

	@Override
	public void configure(Reducer.Context ctx, Configuration conf) {
		
	}

	@Override
	public Resource process(Resource updatedResource, ResourceVersion reference) throws CoProcessorException {
		
		Collection<ResourceVersion> versions = updatedResource.getRowVersions(ResourceVersion.class);
		List<Version> deleteVersions = new ArrayList<Version>();
		
		// With zero or one version nothing is collected, so the resource comes back unchanged.
		if(versions.size() > 1){
			//get the version with the most recent date
			ResourceVersion tmp =  updatedResource.getLatestRowVersion(ResourceVersion.class);
			Version mostCurrentVersion = tmp.getVersion();
			
			for(ResourceVersion resVersion : versions){
				// Versions are matched with equals; for v1, v2, v3 with v3 latest, v1 and v2 are
				// marked for deletion.
				if(!resVersion.getVersion().equals(mostCurrentVersion)){
					deleteVersions.add(resVersion.getVersion());
				}
			}
		}
		
		// Deletions are applied only after the loop over versions has ended.
		for(Version version : deleteVersions){
			updatedResource.removeVersion(version);
		}
		
		return updatedResource;
	}

	@Override
	public void finish() {
		
	}

}
