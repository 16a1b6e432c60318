/*
 * Wraps a DashboardServiceClient in a Guava LoadingCache so that repeated cluster and collection
 * lookups are answered from memory. Each lookup method encodes its prefix and arguments into one
 * string key, such as COLLECTION::c1::docs. On a miss or refresh the nested loader splits that
 * key, picks the matching remote call by prefix and stores the result as an Object, which the
 * lookup method casts back. The prefix enum, the key format and the loader's switch must change
 * together, and getCrawlAPI bypasses the cache entirely.
 */
package net.alribex.service.dashboard;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.alribex.service.api.HadoopConf;
import net.alribex.service.cluster.api.ClusterInfo;
import net.alribex.service.collection.api.CollectionInfo;
import net.alribex.service.collection.api.SchemaInfo;
import net.alribex.service.crawl.CrawlServiceClient;
import net.alribex.service.lookup.api.IndexField;

public class CachedDashboardServiceClient implements DashboardService {

    /**
     * One key space holds results of every type; only the prefix in each key keeps values of
     * different kinds apart.
     */
    private final LoadingCache<String, Object> cache;

    private final DashboardServiceClient api;

    /**
     * Joins the prefix and identifiers in keys; getKeyParts passes it to String.split, so it also
     * serves as a regular expression there.
     */
    private static final String PREFIX_SEPERATOR = "::";

    public CachedDashboardServiceClient(DashboardServiceClient api,
            long refreshMs, long expireMs)
            throws MalformedURLException
    {

        // Holds at most 1000 entries across all prefixes. An entry older than refreshMs is
        // reloaded by the next get that reaches it, and one older than expireMs is dropped and
        // loaded again before returning. For example, with refreshMs 60000 and expireMs 300000, a
        // read at 70 s triggers a reload, while an entry left unread for 300 s is loaded anew.
        this.cache = CacheBuilder.newBuilder().maximumSize(1000)
                .refreshAfterWrite(refreshMs, TimeUnit.MILLISECONDS)
                .expireAfterWrite(expireMs, TimeUnit.MILLISECONDS)
                .build(new DashboardCacheLoader(api));

        // Kept for getCrawlAPI; the loader holds its own reference to the same client.
        this.api = api;
    }

    @Override
    public List<String> getClusteNames() {
        // The key is just CLUSTERS, with no identifiers. Guava wraps checked loader failures in
        // ExecutionException, rethrown here unchecked; unchecked loader failures arrive as Guava's
        // UncheckedExecutionException and pass straight through.
        try {
            return (List<String>) this.cache.get(CachePrefix.CLUSTERS
                    .getKey());
        } catch (ExecutionException e) {
            throw new IllegalArgumentException(
                    "Could not load value from cache", e);
        }
    }

    @Override
    public ClusterInfo getClusterInfo(String cluster_id) {
        try {
            // Key form CL_ID::<cluster_id>; the loader hands that identifier to
            // api.getClusterInfo.
            return (ClusterInfo) this.cache.get(CachePrefix.CL_ID.getKey(cluster_id));
        } catch (ExecutionException e) {
            throw new IllegalArgumentException(
                    "Could not load value from cache", e);
        }
    }

    @Override
    public HadoopConf getConfiguration(String cluster_name) {
        try {
            return (HadoopConf) this.cache.get(CachePrefix.C_HADOOP
                    .getKey(cluster_name));
        } catch (ExecutionException e) {
            throw new IllegalArgumentException(
                    "Could not load value from cache", e);
        }
    }

    @Override
    public CollectionInfo getCollectionInfo(String cluster_name,
            String collection_name)
    {
        // For ("c1", "docs") the key is COLLECTION::c1::docs. From this method on, load failures
        // are wrapped in RuntimeException rather than IllegalArgumentException.
        try {
            return (CollectionInfo) this.cache.get(CachePrefix.COLLECTION
                    .getKey(cluster_name, collection_name));
        } catch (ExecutionException e) {
            throw new RuntimeException("Could not load value ", e);
        }
    }

    @Override
    public List<String> getCollectionNames(String cluster_name) {
        try {
            return (List<String>) this.cache.get(CachePrefix.C_C
                    .getKey(cluster_name));
        } catch (ExecutionException e) {
            throw new RuntimeException("Could not load value ", e);
        }
    }

    @Override
    public HadoopConf getSourcesIndexSettings(String cluster_name, String collection_name)
    {
        try {
            // Each index-settings and searchable-fields lookup has its own prefix, so one cluster
            // and collection pair gets a separate cache entry per kind.
            return (HadoopConf) this.cache.get(CachePrefix.CL_SFT
                    .getKey(cluster_name, collection_name));
        } catch (ExecutionException e) {
            throw new RuntimeException("Could not load value ", e);
        }
    }

    @Override
    public HadoopConf getResourcesIndexSettings(String cluster_name,
            String collection_name)
    {
        try {
            return (HadoopConf) this.cache.get(CachePrefix.CL_RFT
                    .getKey(cluster_name, collection_name));
        } catch (ExecutionException e) {
            throw new RuntimeException("Could not load value ", e);
        }
    }

    @Override
    public HadoopConf getItemsIndexSettings(String cluster_name,
            String collection_name)
    {
        try {
            return (HadoopConf) this.cache.get(CachePrefix.CL_IFT
                    .getKey(cluster_name, collection_name));
        } catch (ExecutionException e) {
            throw new RuntimeException("Could not load value ", e);
        }
    }

    @Override
    public HadoopConf getIndexSettings(String cluster_name,
                                                      String collection_name)
    {
        try {
            return (HadoopConf) this.cache.get(CachePrefix.C_ALLFT
                    .getKey(cluster_name, collection_name));
        } catch (ExecutionException e) {
            throw new RuntimeException("Could not load value ", e);
        }
    }

    @Override
    public SchemaInfo getSchemaInfo(String cluster_name,
            String collection_name)
    {
        try {
            return (SchemaInfo) this.cache.get(CachePrefix.C_S
                    .getKey(cluster_name, collection_name));
        } catch (ExecutionException e) {
            throw new RuntimeException("Could not load value ", e);
        }
    }

    @Override
    public IndexField.IndexFieldList getResourcesSearchableFields(
            String cluster_name, String collection_name)
    {
        try {
            return (IndexField.IndexFieldList) this.cache.get(CachePrefix.CL_RSF
                    .getKey(cluster_name, collection_name));
        } catch (ExecutionException e) {
            throw new RuntimeException("Could not load value ", e);
        }
    }

    @Override
    public IndexField.IndexFieldList getSourcesSearchableFields(
            String cluster_name, String collection_name)
    {
        try {
            return (IndexField.IndexFieldList) this.cache.get(CachePrefix.CL_SSF
                    .getKey(cluster_name, collection_name));
        } catch (ExecutionException e) {
            throw new RuntimeException("Could not load value ", e);
        }
    }

    @Override
    public IndexField.IndexFieldList getItemsSearchableFields(
            String cluster_name, String collection_name)
    {
        try {
            return (IndexField.IndexFieldList) this.cache.get(CachePrefix.CL_ISF
                    .getKey(cluster_name, collection_name));
        } catch (ExecutionException e) {
            throw new RuntimeException("Could not load value ", e);
        }
    }

    /**
     * Turns a cache key back into a call on the wrapped client; Guava calls load on a miss and,
     * through the default reload, on refresh.
     */
    private static class DashboardCacheLoader extends CacheLoader<String, Object> {

        private final DashboardServiceClient api;

        public DashboardCacheLoader(DashboardServiceClient api) {
            this.api = api;
        }

        @Override
        public Object load(String key) throws Exception {

            // A key has at most two identifiers and splits into at most three parts, so the last
            // identifier stays whole even if it contains "::" or is empty.
            String[] parts = CachePrefix.getKeyParts(key);

            // valueOf throws IllegalArgumentException for an unknown name, which keys built by
            // getKey never carry.
            final CachePrefix prefix = CachePrefix.valueOf(parts[0]);

            // Each case must read as many identifiers as getKey was given for that prefix; reading
            // parts[2] from a one-identifier key would throw ArrayIndexOutOfBoundsException.
            switch (prefix) {
                case CLUSTERS:
                    return api.getClusteNames();
                case COLLECTION:
                    return api.getCollectionInfo(parts[1], parts[2]);
                case C_HADOOP:
                    return api.getConfiguration(parts[1]);
                case C_ALLFT:
                    return api.getIndexSettings(parts[1], parts[2]);
                case CL_RFT:
                    return api.getResourcesIndexSettings(parts[1],parts[2]);
                case CL_SFT:
                    return api.getSourcesIndexSettings(parts[1],parts[2]);
                case CL_IFT:
                    return api.getItemsIndexSettings(parts[1],parts[2]);
                case CL_RSF:
                    return api.getResourcesSearchableFields(parts[1],
                            parts[2]);
                case CL_SSF:
                    return api.getSourcesSearchableFields(parts[1],parts[2]);
                case CL_ISF:
                    return api.getItemsSearchableFields(parts[1],parts[2]);
                case CL_ID:
                    return api.getClusterInfo(parts[1]);
                case C_S:
                    return api.getSchemaInfo(parts[1], parts[2]);
                case C_C:
                    return api.getCollectionNames(parts[1]);
                // Reached only if a constant is added to CachePrefix without a case here.
                default:
                    throw new RuntimeException("Unhandled cache prefix: "
                            + prefix);
            }
        }
    }

    /**
     * Hands out the wrapped client's crawl client directly, so crawl calls are never cached.
     */
    @Override
    public CrawlServiceClient getCrawlAPI() {
        return api.getCrawlAPI();
    }

    /**
     * Tags each cached lookup kind; the constant's name starts every key.
     */
    private enum CachePrefix {

        CLUSTERS,
        C_HADOOP,
        C_S,
        C_C,
        C_ALLFT,
        COLLECTION,
        CL_RFT,
        CL_SFT,
        CL_IFT,
        CL_RSF,
        CL_SSF,
        CL_ISF,
        CL_ID;

        /**
         * Appends the separator and each identifier in order; with no identifiers the key is just
         * the name, as CLUSTERS uses.
         */
        public String getKey(String... identifier) {
            final StringBuilder sb = new StringBuilder();
            sb.append(name());

            for (String id : identifier) {
                sb.append(PREFIX_SEPERATOR);
                sb.append(id);
            }
            return sb.toString();
        }

        /**
         * Splits at most twice, matching the longest keys getKey builds; for CL_RSF::c1::docs this
         * gives CL_RSF, c1 and docs.
         */
        public static String[] getKeyParts(String key) {
            return key.split(PREFIX_SEPERATOR, 3);
        }
    }

}
