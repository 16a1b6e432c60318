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

/**
 * Removes every new version of a resource whose timestamp is older than or
 * equal to the timestamp of the reference version.
 */
public class RemoveOlderVersionsCoProcessor implements CoProcessor {

    @Override
    public RowSchema getReferenceSchema() {
        // Only meta:statusCode is requested, yet only the reference's version timestamp is used
        // below.
        RowSchema schema = new RowSchema();
        schema.addQualifier("statusCode", "meta", String.class);
        return schema;
    }

    @Override
    public RowSchema getOutputSchema() {
        return new RowSchema();
    }

    @Override
    public void configure(Reducer.Context ctx, Configuration conf) {
        //nothing to do here.
    }

    @Override
    public Resource process(Resource updatedResource, ResourceVersion reference) throws CoProcessorException {
        //I don't have a reference, 
        //keep the new resource.
        if (reference == null) {
            return updatedResource;
        }

        //Get the old resource version timestamp
        long refTimestamp = reference.getVersion().getTimestamp();

        // Removals are collected first and applied afterwards, so the collection being iterated is
        // not changed during the loop.
        List<Version> deleteVersions = new ArrayList<Version>();

        //Iterate over the new versions
        //remove all the ones that are older or equal to the reference
        Collection<ResourceVersion> versions = updatedResource.getRowVersions(ResourceVersion.class);
        for (ResourceVersion resVersion : versions) {
            long resTimestamp = resVersion.getVersion().getTimestamp();

            // Equal timestamps are removed too, so a version already stored as the reference is
            // not ingested again.
            if (resTimestamp <= refTimestamp) {
                deleteVersions.add(resVersion.getVersion());
            }
        }

        for (Version version : deleteVersions) {
            updatedResource.removeVersion(version);
        }

        return updatedResource;
    }

    @Override
    public void finish() {
        //nothing to do here
    }
}
