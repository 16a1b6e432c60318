/*
 * Caches dashboard lookups from a wrapped DashboardServiceClient in a Guava LoadingCache, so
 * repeated calls are answered from memory. Each public getter turns its call into a string key,
 * which is a CachePrefix name followed by the arguments joined by "::", and reads it through
 * getValue or loadValue. On a miss or a due refresh, DashboardCacheLoader splits the key back
 * apart and switches on the prefix to make the matching call on the wrapped client. All lookups
 * share one cache of at most 1000 entries, and the prefix keeps calls with equal arguments apart.
 * getCrawlAPI skips the cache and returns the wrapped client's crawl client.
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
     * Values are stored as Object; the key's prefix decides which loader branch produced a value,
     * and so its real type, which the getters cast back to.
     */
    private final LoadingCache<String, Object> cache;

    /**
     * Used directly only by getCrawlAPI; the loader holds its own reference to the same client.
     */
    private final DashboardServiceClient api;

    public CachedDashboardServiceClient(DashboardServiceClient api, long refreshMs, long expireMs) throws MalformedURLException {
        // Once refreshMs has passed, the next read reloads the entry while other readers still get
        // the old value, and a failed refresh keeps the old value; once expireMs has passed, the
        // entry is dropped and the next read waits for a load.
        cache = CacheBuilder.newBuilder()
                .maximumSize(1000)
                .refreshAfterWrite(refreshMs, TimeUnit.MILLISECONDS)
                .expireAfterWrite(expireMs, TimeUnit.MILLISECONDS)
                .build(new DashboardCacheLoader(api));
        this.api = api;

    }

    @Override
    public List<String> getClusteNames() {
        return getValue(CachePrefix.CLUSTERS.getKey());
    }

    @Override
    public ClusterInfo getClusterInfo(String clusterName) {
        return getValue(CachePrefix.CL_ID.getKey(clusterName));
    }

    @Override
    public HadoopConf getConfiguration(String clusterName) {
        return getValue(CachePrefix.C_HADOOP.getKey(clusterName));
    }

    @Override
    public CollectionInfo getCollectionInfo(String clusterId, String collectionName) {
        return loadValue(CachePrefix.COLLECTION.getKey(clusterId, collectionName));
    }

    @Override
    public List<String> getCollectionNames(String clusterName) {
        return loadValue(CachePrefix.C_C.getKey(clusterName));
    }

    @Override
    public HadoopConf getSourcesIndexSettings(String clusterId, String collectionName) {
        // Takes the same arguments as getIndexSettings, but the different prefix gives a separate
        // key, e.g. "CL_SFT::c1::news" versus "C_ALLFT::c1::news".
        return loadValue(CachePrefix.CL_SFT.getKey(clusterId, collectionName));
    }

    @Override
    public HadoopConf getResourcesIndexSettings(String clusterId, String collectionName) {
        return loadValue(CachePrefix.CL_RFT.getKey(clusterId, collectionName));
    }

    @Override
    public HadoopConf getItemsIndexSettings(String clusterName, String collectionName) {
        return loadValue(CachePrefix.CL_IFT.getKey(clusterName, collectionName));
    }

    @Override
    public HadoopConf getLinksIndexSettings(String clusterName, String collectionName) {
        return loadValue(CachePrefix.CL_LSF.getKey(clusterName, collectionName));
    }

    @Override
    public HadoopConf getIndexSettings(String clusterId, String collectionName) {
        return loadValue(CachePrefix.C_ALLFT.getKey(clusterId, collectionName));
    }

    @Override
    public SchemaInfo getSchemaInfo(String clusterId, String collectionName) {
        return loadValue(CachePrefix.C_S.getKey(clusterId, collectionName));
    }

    @Override
    public IndexField.IndexFieldList getResourcesSearchableFields(String clusterName, String collectionName) {
        return loadValue(CachePrefix.CL_RSF.getKey(clusterName, collectionName));
    }

    @Override
    public IndexField.IndexFieldList getSourcesSearchableFields(String clusterName, String collectionName) {
        return loadValue(CachePrefix.CL_SSF.getKey(clusterName, collectionName));
    }

    @Override
    public IndexField.IndexFieldList getItemsSearchableFields(String clusterName, String collectionName) {
        return loadValue(CachePrefix.CL_ISF.getKey(clusterName, collectionName));
    }

    /**
     * The cast is unchecked, so a type mismatch surfaces as ClassCastException in the caller. A
     * checked loader failure arrives as ExecutionException and is wrapped here; unchecked ones
     * pass through as UncheckedExecutionException, and a null result from the client makes Guava
     * throw InvalidCacheLoadException.
     */
    private <T> T getValue(String key) {
        try {
            return (T) cache.get(key);
        } catch (ExecutionException e) {
            throw new IllegalArgumentException("Could not load value from cache", e);
        }
    }

    /**
     * Same as getValue, except that the wrapper is a plain RuntimeException.
     */
    private <T> T loadValue(String key) {
        try {
            return (T) cache.get(key);
        } catch (ExecutionException e) {
            throw new RuntimeException("Could not load value ", e);
        }
    }

    /**
     * Guava calls load on a miss, after expiry and, through the default reload, on refresh;
     * concurrent reads of one missing key share a single load.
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
            // valueOf needs the exact constant name, which getKey writes first; an unknown name
            // throws IllegalArgumentException from inside the load.
            CachePrefix prefix = CachePrefix.valueOf(parts[0]);
            switch (prefix) {

                case CLUSTERS:
                    return api.getClusteNames();
                case COLLECTION:
                    // For "COLLECTION::c1::news" the parts are COLLECTION, c1 and news, so the
                    // call is getCollectionInfo("c1", "news").
                    return api.getCollectionInfo(parts[1], parts[2]);
                case C_HADOOP:
                    return api.getConfiguration(parts[1]);
                case C_ALLFT:
                    return api.getIndexSettings(parts[1], parts[2]);
                case CL_RFT:
                    return api.getResourcesIndexSettings(parts[1], parts[2]);
                case CL_SFT:
                    return api.getSourcesIndexSettings(parts[1], parts[2]);
                case CL_IFT:
                    return api.getItemsIndexSettings(parts[1], parts[2]);
                case CL_RSF:
                    return api.getResourcesSearchableFields(parts[1], parts[2]);
                case CL_SSF:
                    return api.getSourcesSearchableFields(parts[1], parts[2]);
                case CL_ISF:
                    return api.getItemsSearchableFields(parts[1], parts[2]);
                case CL_LSF:
                    return api.getLinksIndexSettings(parts[1], parts[2]);
                case CL_ID:
                    return api.getClusterInfo(parts[1]);
                case C_S:
                    return api.getSchemaInfo(parts[1], parts[2]);
                case C_C:
                    return api.getCollectionNames(parts[1]);
                // Every constant has a case above, so this is reached only by a constant added to
                // CachePrefix without a matching branch.
                default:
                    throw new RuntimeException("Unhandled cache prefix: " + prefix);
            }

        }
    }
    private static final String PREFIX_SEPERATOR = "::";

    // Cache keys are the prefix name followed by the identifiers, joined by PREFIX_SEPERATOR
    private enum CachePrefix {

        CLUSTERS,
        C_HADOOP,
        C_S,
        C_C,
        C_ALLFT,
        COLLECTION, CL_RFT, CL_SFT, CL_IFT, CL_RSF, CL_SSF, CL_ISF,
        CL_LSF, CL_ID;

        /**
         * Appends each identifier after a separator, e.g. C_C.getKey("prod") gives "C_C::prod"; a
         * null identifier is appended as the text "null", which the loader then passes on as that
         * string.
         */
        public String getKey(String... identifier) {
            StringBuilder sb = new StringBuilder();
            sb.append(name());
            for (String id : identifier) {
                sb.append(PREFIX_SEPERATOR).append(id);
            }
            return sb.toString();

        }

        public static String[] getKeyParts(String key) {
            // With a limit, an empty last identifier is kept as an empty part.
            return key.split(PREFIX_SEPERATOR, 3);
        }
    }

    @Override
    public CrawlServiceClient getCrawlAPI() {
        return api.getCrawlAPI();
    }
}
