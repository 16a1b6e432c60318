/*
 * Turns a source's stored refresh signals into at most one crawl notification per source. For each
 * stored version, extract copies the key and whichever of the meta columns forceCrawl,
 * refreshRate, crawlSubmit and refreshState are present into temporary features.
 * aggregateResultVersions then takes the newest value of each signal across versions and picks a
 * forced, natural, recovery or no refresh. It calls the sources service for a refresh and records
 * the choice in a Hadoop counter. The service client is built lazily by init from the sourcedb
 * parameters on the first extract call, so aggregation depends on extract having run first, and
 * destroy closes the client.
 */
package net.alribex.extraction.impl.sources;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.alribex.IMConfiguration;
import net.alribex.extractor.AggregatesResultsOfVersions;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.Version;
import net.alribex.service.APICredentials;
import net.alribex.service.sources.SourcesServiceClient;

import org.apache.hadoop.conf.Configuration;

/**
 * This extractor retrieves either incoming signal and send followup signal.
 * The extractor aggregates input signal (@link forceCrawl and @link refreshRate)
 * and decide which @link crawlSubmit signal we send. Followup signal or no signal.
 */
public class RefreshSourcesExtractor extends Extractor implements AggregatesResultsOfVersions {
    /**
     * Temporary features carry per-version signal values from extract to aggregateResultVersions.
     * Only REFRESH_SOURCE_FEATURE carries the decision, holding the source key when a notification
     * was sent.
     */
    public final static String TMP_FORCE_FEATURE = "tmpForce";
    public final static String TMP_REFRESH_FEATURE = "tmpRefresh";
    public final static String TMP_STATE_FEATURE = "tmpState";
    public final static String TMP_SUBMIT_FEATURE = "tmpSubmit";
    public final static String TMP_KEY_FEATURE = "tmpKey";
    public final static String REFRESH_SOURCE_FEATURE = "refreshSource";

    /**
     * Set by the first init call, after which the client, cluster id and collection are reused for
     * every later version and aggregation.
     */
    private boolean initialized = false;
    private String clusterId;
    private String collection;
    private SourcesServiceClient activeSourceApi;

    public RefreshSourcesExtractor(String name, Configuration config) {
        super(name, config);
    }

    public ExtractionResult extract(ResourceVersion resourceVersion) throws ExtractionException {
        // init runs here and not in aggregateResultVersions, which uses activeSourceApi and so
        // needs at least one extract call first.
        init();
        ExtractionResult er = new ExtractionResult(getOutputSchema());
        // signals details
        er.addFeature(new Feature(TMP_KEY_FEATURE, resourceVersion.getKey()));
        // The key is always added, while each signal is added only when its column holds a value,
        // so a missing column leaves the feature absent in this version rather than present as
        // null.
        Object forceTs = resourceVersion.getQualifierValue("meta", "forceCrawl");
        if (forceTs != null)
        er.addFeature(new Feature(TMP_FORCE_FEATURE, forceTs));
        Object refreshRate = resourceVersion.getQualifierValue("meta", "refreshRate");
        if (refreshRate != null)
        er.addFeature(new Feature(TMP_REFRESH_FEATURE, refreshRate));
        Object lastSubmit = resourceVersion.getQualifierValue("meta", "crawlSubmit");
        if (lastSubmit != null)
        er.addFeature(new Feature(TMP_SUBMIT_FEATURE, lastSubmit));
        Object refreshState = resourceVersion.getQualifierValue("meta", "refreshState");
        if (refreshState != null)
        er.addFeature(new Feature(TMP_STATE_FEATURE, refreshState));
        return er;
    }

    private void init() {
        if (!initialized) {
            initialized = true;
            // Each required parameter is checked for null or empty and fails with
            // IllegalArgumentException before the client is built.
            String baseUrl = (String) getParameter("sourcedbUrl");
            if (baseUrl == null || baseUrl.isEmpty())
                throw new IllegalArgumentException("Missing sourcedb url");
            clusterId = (String) getParameter("sourcedbCluster");
            if (clusterId == null || clusterId.isEmpty())
                throw new IllegalArgumentException("Missing cluster id");
            // The collection name is the table name with "_sourcedb" removed, e.g. "news_sourcedb"
            // gives "news".
            collection = IMConfiguration.getTableName(config).replace("_sourcedb", "");
            String credentialsValue = (String) getParameter("sourcedbCredentials");
            if (credentialsValue == null || credentialsValue.isEmpty())
                throw new IllegalArgumentException("Missing credentials");
            APICredentials credentials = APICredentials.fromString(credentialsValue);
            activeSourceApi = new SourcesServiceClient();
            try {
                // A malformed URL is only printed here; the client is still given credentials and
                // kept.
                activeSourceApi.setRestApiRootUri(baseUrl);
            } catch (URISyntaxException e) { e.printStackTrace(); }
            activeSourceApi.useCredentials(credentials);
        }
    }

    protected void createOutputSchema() {

        addFeatureToOutputSchema(REFRESH_SOURCE_FEATURE, String.class.getName());
        addFeatureToOutputSchema(TMP_FORCE_FEATURE, Long.class.getName());
        addFeatureToOutputSchema(TMP_SUBMIT_FEATURE, Long.class.getName());
        addFeatureToOutputSchema(TMP_REFRESH_FEATURE, Long.class.getName());
        addFeatureToOutputSchema(TMP_STATE_FEATURE, Integer.class.getName());
        addFeatureToOutputSchema(TMP_KEY_FEATURE, String.class.getName());

        addExpectedParameter("sourcedbUrl", String.class.getName());
        addExpectedParameter("sourcedbCluster", String.class.getName());
        addExpectedParameter("sourcedbCredentials", String.class.getName());
    }

    protected void createInputSchema() {
        
        addFeatureToInputSchema("meta", "forceCrawl", Long.class);
        addFeatureToInputSchema("meta", "refreshRate", Long.class);
        addFeatureToInputSchema("meta", "crawlSubmit", Long.class);
        addFeatureToInputSchema("meta", "refreshState", Integer.class);
    }

    public ExtractionResult aggregateResultVersions(Map<Version, ExtractionResult> resultVersions) {

        ExtractionResult er = new ExtractionResult(getOutputSchema());
        // Each signal is the value from the newest version that has it, so older versions only
        // fill in signals the newer ones lack.
        String key = (String) loadFeature(TMP_KEY_FEATURE, resultVersions);

        Long forceTs = (Long) loadFeature(TMP_FORCE_FEATURE, resultVersions);
        Long lastSubmit = (Long) loadFeature(TMP_SUBMIT_FEATURE, resultVersions);
        // a natural refresh is sent if we are not waiting for a forced refresh
        Long refreshRate = (Long) loadFeature(TMP_REFRESH_FEATURE, resultVersions);

        Integer refreshState = (Integer) loadFeature(TMP_STATE_FEATURE, resultVersions);

        // Branches are tried in order, so a forced refresh whose time has passed wins over a due
        // natural refresh. A forceTs still in the future skips this branch and, being non-null,
        // also rules out the recovery branch below.
        if (forceTs != null && System.currentTimeMillis() > forceTs) {

            er.addFeature(new Feature(REFRESH_SOURCE_FEATURE, key));
            // The timestamp passed is that of the version whose value loadFeature returned, found
            // by reference in loadTimestamp.
            activeSourceApi.notifyForcedCrawl(clusterId, collection, key, (Long) loadTimestamp(TMP_FORCE_FEATURE, forceTs, resultVersions));
            addToHadoopCounter("forcedRefresh", 1l);

        } else if (refreshRate != null && (lastSubmit == null || System.currentTimeMillis() > lastSubmit + refreshRate)) {
            // Reached when the rate is set and either nothing was submitted yet or the rate has
            // elapsed since the last submission: with lastSubmit 1000, refreshRate 500 and a clock
            // of 1600 ms, 1600 > 1500, so a crawl is notified.
            er.addFeature(new Feature(REFRESH_SOURCE_FEATURE, key));
            activeSourceApi.notifyCrawl(clusterId, collection, key);
            addToHadoopCounter("naturalRefresh", 1l);
        } else if (forceTs == null && refreshRate == null && refreshState != null) {
            // Recovery applies only to sources that have a refresh state but neither a force nor a
            // rate signal. A source never submitted counts as phantom, and one last submitted more
            // than two days ago counts as recovered.
            if (lastSubmit == null) {
                er.addFeature(new Feature(REFRESH_SOURCE_FEATURE, key));
                activeSourceApi.notifyCrawl(clusterId, collection, key);
                addToHadoopCounter("phantomSource", 1l);
            } else if (System.currentTimeMillis() > lastSubmit + TimeUnit.DAYS.toMillis(2)) {
                er.addFeature(new Feature(REFRESH_SOURCE_FEATURE, key));
                activeSourceApi.notifyCrawl(clusterId, collection, key);
                addToHadoopCounter("recoveredRefresh", 1l);
            }

            // recovery of sources whose last submission fell within a fixed time window

            else if (lastSubmit > 1359972047000L && lastSubmit < 1359972767000L) {
                // This last sub-branch only runs for sources submitted less than two days ago; if
                // none of the three inner conditions holds, nothing is sent and no counter
                // changes.
                er.addFeature(new Feature(REFRESH_SOURCE_FEATURE, key));
                activeSourceApi.notifyCrawl(clusterId, collection, key);
                addToHadoopCounter("recoveredFebMorn", 1l);
            }
        } else {
            // Counts every source for which no branch above applied, including a forced refresh
            // not yet due when no natural refresh is due.
            addToHadoopCounter("noRefresh", 1l);
        }
        return er;
    }

    /**
     * Returns the value from the entry with the highest version timestamp that has the feature.
     * Ties keep the first entry seen, and an empty map or a feature absent everywhere gives null.
     */
    private Object loadFeature(String name, Map<Version, ExtractionResult> resultVersions) {
        long latestTimestamp = -1;
        Object bestValue = null;
        for (Map.Entry<Version, ExtractionResult> entry : resultVersions.entrySet()) {
            Feature f = entry.getValue().getFeature(name);
            if (f != null && entry.getKey().getTimestamp() > latestTimestamp) {
                latestTimestamp = entry.getKey().getTimestamp();
                bestValue = f.getValue();
            }
        }
        return bestValue;
    }

    /**
     * Compares values by reference, so it finds the version that supplied the exact object
     * loadFeature returned and gives its timestamp, or null if none matches.
     */
    private Object loadTimestamp(String name, Object feature, Map<Version, ExtractionResult> resultVersions) {
        for (Map.Entry<Version, ExtractionResult> entry : resultVersions.entrySet()) {
            Feature f = entry.getValue().getFeature(name);
            if (f != null && f.getValue() == feature) {
                return entry.getKey().getTimestamp();
            }
        }
        return null;
    }

    @Override
    public void destroy() {
        // The client exists only if init ran, hence the null check before closing it.
        super.destroy();
        if (activeSourceApi != null)
            activeSourceApi.close();
    }

};
