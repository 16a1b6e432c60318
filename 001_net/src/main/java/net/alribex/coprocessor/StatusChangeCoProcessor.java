/*
 * Sets meta:changeFlag on versions whose status code differs from the reference's, within a Hadoop
 * reduce task. configure stores the task context and the required ingestion time. process is then
 * called once per row, and finish writes the running total of flags set to a job counter. The
 * instance keeps that total across all rows, so one object should live for the whole task.
 */
package net.alribex.coprocessor;

import java.util.Collection;

import net.alribex.hbase.CoProcessor;
import net.alribex.hbase.CoProcessorException;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * This class reads all versions for each row and flags every version that
 * has a different HTTP status code than the reference version, provided the
 * reference carries a meta:changeFlag and the version does not. The
 * meta:changeFlag of such versions is set to the current ingestion time.
 */
public class StatusChangeCoProcessor implements CoProcessor {

    private long ingestionTime = -1L;

    /**
     * Accumulates across every row handled by this instance, not per resource.
     */
    private long changedStatusCodes = 0;

    private Reducer.Context context;

    @Override
    public RowSchema getReferenceSchema() {
        RowSchema schema = new RowSchema();
        schema.addQualifier("statusCode", "meta", String.class);
        schema.addQualifier("changeFlag", "meta", Long.class);
        return schema;
    }

    @Override
    public RowSchema getOutputSchema() {
        RowSchema schema = new RowSchema();
        schema.addQualifier("changeFlag", "meta", Long.class);
        return schema;
    }

    @Override
    public void configure(Reducer.Context ctx, Configuration conf) {
        this.context = ctx;
        ingestionTime = conf.getLong("net.alribex.ingestion.time", -1);
        if (ingestionTime == -1L) {
            throw new IllegalArgumentException("Ingestion time parameter was not set");
        }
    }

    @Override
    public Resource process(Resource updatedResource, ResourceVersion reference) throws CoProcessorException {

        // Guards against process being called before configure, which is the only place the
        // ingestion time is set.
        if (ingestionTime == -1L) {
            throw new IllegalArgumentException("Configuration was not called");
        }

        if (reference == null) {
            return updatedResource;
        }
        
        // Without a reference status code there is nothing to compare against, so the row is left
        // as it is.
        if (!reference.hasQualifierValue("meta", "statusCode")) {
            return updatedResource;
        }
        
        String refStatusCode = reference.getStatusCode();
        
        Collection<ResourceVersion> versions = updatedResource.getRowVersions(ResourceVersion.class);

        for (ResourceVersion resVersion : versions) {
            String statusCode = resVersion.getStatusCode();
            // For example, a reference with status 200 and a changeFlag plus a version with status
            // 404 and no changeFlag gets flagged. A version with a null status or its own
            // changeFlag is skipped.
            if ( statusCode != null 
                    && !statusCode.equals(refStatusCode)
                    && reference.hasQualifierValue("meta", "changeFlag")
                    && !resVersion.hasQualifierValue("meta", "changeFlag")) {
                
                resVersion.setQualifierValue("meta", "changeFlag", ingestionTime);
                changedStatusCodes++;
            }
        }
        return updatedResource;
    }

    @Override
    public void finish() {
        if (context != null) {
            // setValue overwrites the counter, so it ends up equal to this instance's total rather
            // than being added to it.
            context.getCounter("net.alribex", "Status change flags").setValue(changedStatusCodes);
        }
    }
}
