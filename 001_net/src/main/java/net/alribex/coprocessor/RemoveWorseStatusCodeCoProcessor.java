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
 * In this current version, this coprocessor removes all versions of a resource
 * that has an error state (ALL 3xx, 4xx, 5xx, etc). This is done only if:
 *  - previous version was successful (2xx status code)
 *  - both versions have the same crawl id, or neither has one
 */
public class RemoveWorseStatusCodeCoProcessor implements CoProcessor {

    @Override
    public RowSchema getReferenceSchema() {
        RowSchema schema = new RowSchema();
        schema.addQualifier("statusCode", "meta", String.class);
        schema.addQualifier("crawlId", "meta", String.class);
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
        //I don't have an old resource, 
        //keep the new resource.
        if (reference == null) {
            return updatedResource;
        }

        //old version has no status code, do not continue
        if (!reference.hasQualifierValue("meta", "statusCode")) {
            return updatedResource;
        }

        // Only a 2xx reference can cause removals, so a working copy is never replaced by an error
        // response.
        String refStatusCode = reference.getStatusCode();
        if (!refStatusCode.startsWith("2")) {
            return updatedResource;
        }

        Collection<ResourceVersion> versions = updatedResource.getRowVersions(ResourceVersion.class);
        List<Version> deleteVersions = new ArrayList<Version>();

        for (ResourceVersion resVersion : versions) {

            // A null status code is kept, since it is not known to be worse.
            String statusCode = resVersion.getStatusCode();
            
            // Removed when the code is not 2xx and either both versions lack crawlId, or both have
            // it with equal values. A crawlId present on only one side keeps the version. The &&
            // binds tighter than ||, so the equals check is reached only when both have a crawlId.
            if (statusCode != null 
                    && !statusCode.startsWith("2")
                    && (( !reference.hasQualifierValue("meta", "crawlId") && !resVersion.hasQualifierValue("meta", "crawlId")) ||

                        (reference.hasQualifierValue("meta", "crawlId") && resVersion.hasQualifierValue("meta", "crawlId")) &&
                        reference.getQualifierValue("meta", "crawlId").equals(resVersion.getQualifierValue("meta", "crawlId")))
                    ) {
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
