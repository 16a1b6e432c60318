package net.alribex.coprocessor;

import java.util.Collection;
import java.util.TreeMap;

import net.alribex.hbase.CoProcessor;
import net.alribex.hbase.CoProcessorException;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Version;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * This class computes the distance between the text fingerprint of a reference version of a
 * resource and a newly added version. If the distance is greater than a
 * threshold, the new version is flagged as changed with the ingestion time stamp.
 * Otherwise its non-meta content is removed and replaced by a pointer to the
 * version holding the content.
 */
public class SimilarityDeduplicationCoProcessor implements CoProcessor {

    private static final Log LOG = LogFactory.getLog(SimilarityDeduplicationCoProcessor.class);
    /**
     * Maximum number of differing fingerprint bytes still treated as a duplicate. For example,
     * fingerprints differing in 1 byte are duplicates, while 2 bytes counts as changed.
     */
    protected static final int SIMILARITY_THRESHOLD = 1;
    public static final String FINGERPRINT_QUALIFIER = "textFingerprint";
    public static final String FINGERPRINT_FAMILY = "meta";
    public static final String META_FAMILY = "meta";
    public static final String CHANGE_FLAG = "changeFlag";
    /**
     * -1 marks "not configured". configure() rejects a missing setting, and process() rejects a
     * call made before configure().
     */
    private long ingestionTime = -1L;

    @Override
    public RowSchema getReferenceSchema() {
        RowSchema schema = new RowSchema();
        schema.addQualifier(FINGERPRINT_QUALIFIER, META_FAMILY, byte[].class);
        schema.addQualifier("resourcePointer", META_FAMILY, Long.class);
        return schema;
    }

    @Override
    public RowSchema getOutputSchema() {
        RowSchema schema = new RowSchema();
        schema.addQualifier(CHANGE_FLAG, META_FAMILY, Long.class);
        return schema;
    }

    @Override
    public void configure(Reducer.Context ctx, Configuration conf) {
        ingestionTime = conf.getLong("net.alribex.ingestion.time", -1);
        if (ingestionTime == -1L) {
            throw new IllegalArgumentException("Ingestion time parameter was not set");
        }
    }

    @Override
    public Resource process(Resource updatedResource, ResourceVersion reference) throws CoProcessorException {
        if (ingestionTime == -1L) {
            throw new IllegalArgumentException("Configuration was not called");
        }
        // Each version is compared with its predecessor in Version order, starting from the stored
        // reference. This is why the versions are sorted first.
        ResourceVersion comparisonVersion = reference;

        //sort the versions of the resource
        TreeMap<Version, ResourceVersion> sortedVersions = new TreeMap<Version, ResourceVersion>();
        Collection<ResourceVersion> versions = updatedResource.getRowVersions(ResourceVersion.class);
        for (ResourceVersion rv : versions) {
            sortedVersions.put(rv.getVersion(), rv);
        }

        //identifies duplicated current versions
        for (ResourceVersion currentVersion : sortedVersions.values()) {
            boolean hasChanged = hasChanged(currentVersion, comparisonVersion);
            if (hasChanged) {
                //Flag resource as changed version
                currentVersion.setQualifierValue(META_FAMILY, CHANGE_FLAG, ingestionTime);
            } else {
                //remove repeated qualifiers
                RowSchema schema = updatedResource.getSchema();
                // All non-meta content is dropped, so a duplicate keeps only its metadata and the
                // pointer below.
                for (String family : schema.getFamilyNames()) {
                    if (family.equals(META_FAMILY)) {
                        continue;
                    }

                    for (String qualifier : schema.getQualifierNames(family)) {
                        if (currentVersion.hasQualifierValue(family, qualifier)) {
                            currentVersion.removeQualifierValue(family, qualifier);
                        }
                    }
                }

                //add pointer to original resource
                long contentVersion;
                // Pointers are followed one step, so chains always point at a version that holds
                // real content, never at another pointer.
                if (comparisonVersion.hasQualifierValue(META_FAMILY, "resourcePointer")) {
                    //if the compared version is a pointer, keep a pointer to the same version
                    contentVersion = comparisonVersion.getQualifierValue(META_FAMILY, "resourcePointer");
                } else {
                    contentVersion = comparisonVersion.getVersion().getTimestamp();
                }
                currentVersion.setQualifierValue(META_FAMILY, "resourcePointer", contentVersion);

                //move the fingerprint from the original version to this version
                byte[] refFingerprint = comparisonVersion.getQualifierValue(META_FAMILY, FINGERPRINT_QUALIFIER);
                currentVersion.setQualifierValue(META_FAMILY, FINGERPRINT_QUALIFIER, refFingerprint);
            }
            // Applies to both outcomes: the next version is compared with this one, even when this
            // one became a pointer.
            comparisonVersion = currentVersion;
        }
        return updatedResource;
    }

    private boolean hasChanged(ResourceVersion current, ResourceVersion reference) throws CoProcessorException {

        if (reference == null) {
            //if there is no comparison, is the first version
            return true;
        }

        if (!reference.hasQualifierValue(FINGERPRINT_FAMILY, FINGERPRINT_QUALIFIER)) {
            LOG.info("Old resource does not contain fingerprint");
            return true;
        }

        byte[] refFingerprint = reference.getQualifierValue(FINGERPRINT_FAMILY, FINGERPRINT_QUALIFIER);
        byte[] currFingerprint = current.getQualifierValue(FINGERPRINT_FAMILY, FINGERPRINT_QUALIFIER);

        // A missing current fingerprint counts as changed, which keeps its content rather than
        // discarding it.
        if(currFingerprint == null) {
            LOG.warn("Reference resource has a fingerprint but current version does not. Row: " + current.getKey() +
                     " Reference TS: " + reference.getVersion().getTimestamp() + " Current TS: " + current.getVersion().getTimestamp());
            return true;
        }

        // Fingerprints of different lengths cannot be compared byte by byte, so the whole resource
        // fails.
        if (refFingerprint.length != currFingerprint.length) {
            LOG.error("The vectors have incompatible sizes. Old: " + refFingerprint.length + ", New: " + currFingerprint.length);
            throw new CoProcessorException("The vectors have incompatible sizes.");
        }

        int difference = 0;
        for (int i = 0; i < refFingerprint.length; i++) {
            if (refFingerprint[i] != currFingerprint[i]) {
                difference++;
            }
        }

        if (difference > SIMILARITY_THRESHOLD) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void finish() {
        //nothing to do here
    }
}
