/*
 * Builds per-source semantic summaries from the baseline data of a source's candidate pages.
 * extract resets the per-source accumulators and reads the source's candidate list. For each
 * candidate it loads the baseline page at the candidate's timestamp through a shared HBase
 * scanner, sums entity scores and occurrence counts, and hands domains to a tf-idf scorer. The top
 * entities by summed score and the top domains by summed tf-idf are then packed into KeyInfoList
 * values, returned as features and written to the sources service. The service client and scanner
 * are created by init on first use, and destroy closes the client.
 */
package net.alribex.extraction.impl.sources;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.alribex.IMConfiguration;
import net.alribex.extraction.impl.util.HBaseResourceScan;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.Version;
import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.semantics.ScoreDomainsTfIdfPerSource;
import net.alribex.service.APICredentials;
import net.alribex.service.sources.SourcesServiceClient;
import net.alribex.types.UrlVersion;
import net.alribex.types.UrlVersionList;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* takes the source's candidate pages and retrieves their baseline entities and domains.
 * Creates a final list of top entities and top domains for the source.*/

public class SemanticSourceFeaturesExtractor extends Extractor {

    /**
     * ENTITIES_FEATURE and DOMAINS_FEATURE name both the output features and the service features
     * written in extract.
     */
    public static final String ENTITIES_FEATURE = "sourceEntities";
    public static final String DOMAINS_FEATURE = "sourceTopics";
    public static final String AVERAGE_SCORE = "averageScore";
    public static final String RANKING_SCORE = "rankingScore";

    private String clusterId;
    private String tableName;
    /**
     * Static, so all instances share one client and one scanner; each instance's first init
     * replaces them, and destroy closes the shared client.
     */
    private static SourcesServiceClient activeSourceApiClient;
    private static HBaseResourceScan hbasePageScan;
    /**
     * The configuration given to the constructor, kept for opening the HBase scanner.
     */
    private final Configuration clusterConfig;
    /**
     * Field order defines the layout of each entity entry: putKSortedEntities passes values in
     * exactly this order of mention, summed occurrences, summed score and average score.
     */
    public static final KeyInfoList.Factory SOURCE_ENTITIES_FACTORY = KeyInfoList.Factory.newInstance()
            .addField("mentionName", String.class)
            .addField("nbOccurrences", Integer.class)
            .addField("disambiguationScore", Double.class)
            .addField("averageScore", Double.class);

    /**
     * Each domain entry holds one value, the summed tf-idf, matching the one-element arrays built
     * in putKSortedDomains.
     */
    public static final KeyInfoList.Factory SOURCE_DOMAINS_FACTORY = KeyInfoList.Factory.newInstance()
            .addField("rankingScore", Double.class);
    private KeyInfoList sourceEntities;
    private KeyInfoList sourceDomains;
    private ScoreDomainsTfIdfPerSource domainsTfIdfPerSource;
    /**
     * The three entity maps are keyed by entity name and recreated on each extract call, so they
     * accumulate over one source's candidates only.
     */
    private HashMap<String, Integer> frequencyEntities;
    private HashMap<String, Double> scoreEntities;
    private HashMap<String, String> entityMentions;
    private boolean initialized = false;
    // true = ascending, false = descending, for the order of entities wrt to weight
    public static boolean SORT_DESC = false;
    /**
     * TOPK caps both lists, at most 10 entities and 10 domains per source.
     */
    public static final int TOPK = 10;
    private final static Logger LOG = LoggerFactory.getLogger(SemanticSourceFeaturesExtractor.class);

    public SemanticSourceFeaturesExtractor(String name, Configuration config) {
        super(name, config);
        this.clusterConfig = config;
    }

    /**
     * Returns at once after a successful run. initialized is set only at the end, so a failure
     * part way through leaves the next call to try again.
     */
    private void init() throws URISyntaxException {
        if (initialized) {
            return;
        }
        tableName = IMConfiguration.getTableName(config);
        // The table name minus "_sourcedb" serves both as the collection name sent to the service
        // and as the table scanned for candidate pages.
        tableName = tableName.replace("_sourcedb", "");
        System.out.println("tableName=" + tableName);
        String baseUrl = (String) getParameter("sourcedbUrl");
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalArgumentException("Missing sourcedb url");
        }

        clusterId = (String) getParameter("sourcedbCluster");
        if (clusterId == null || clusterId.isEmpty()) {
            throw new IllegalArgumentException("Missing cluster id");
        }

        String credentialsValue = (String) getParameter("sourcedbCredentials");
        if (credentialsValue == null || credentialsValue.isEmpty()) {
            throw new IllegalArgumentException("Missing credentials");
        }
        APICredentials credentials = APICredentials.fromString(credentialsValue);
        activeSourceApiClient = new SourcesServiceClient();

        // setRestApiRootUri may throw URISyntaxException, which extract catches and logs before
        // carrying on.
        activeSourceApiClient.setRestApiRootUri(baseUrl);

        activeSourceApiClient.useCredentials(credentials);

        hbasePageScan = new HBaseResourceScan(tableName, clusterConfig);
        hbasePageScan.accessToFamily("baseline"); // we consider only the baseline pages
        initialized = true;
    }

    /**
     * Each candidate is processed in its own try, so an HBase or instantiation error on one page
     * is logged and the loop moves to the next.
     */
    private void iterateThroughCandidates(UrlVersionList candidates) {

        for (int i = 0; i < candidates.size(); i++) {

            try {
                UrlVersion candidate = candidates.get(i);
                String candidateUrl = candidate.getUrl();
                // The version is built from the candidate's own timestamp, so only the page
                // version recorded in the candidate list is read.
                final Version version = new Version(candidate.getTimestamp());
                // we have to first check if the candidate page is in the right version
                // in order not to miss the feature. If it's fine access it and get
                // the feature.
                if (hbasePageScan.isReachableResource(candidateUrl, version)) {
                    // Unreachable candidates are skipped without logging, while a null resource or
                    // a missing page version is logged.
                    Resource candidateResource = hbasePageScan.getResource();
                    if (candidateResource != null) {
                        ResourceVersion candidatePage = candidateResource.getRowVersion(version, ResourceVersion.class);
                        if (candidatePage != null) {
                            KeyInfoList entities = candidatePage.getQualifierValue("baseline", "entities");

                            if (entities != null) {
                                // A page with an empty or missing entity list contributes nothing,
                                // not even its domains.
                                if (entities.size() > 0) {
                                    aggregateToExistingEntities(entities);
                                    // Domains are read only when the page has entities, and they
                                    // may be absent; a null value is treated as no domains.
                                    KeyInfoList domains = candidatePage.getQualifierValue("baseline", "domains");
                                    if (domains != null && domains.size() > 0) {
                                        domainsTfIdfPerSource.aggregateToExistingDomains(domains);
                                    } else {
                                        LOG.info("There are no domains for this page.");
                                    }
                                }
                            }
                        } else {
                            LOG.info("candidate page is null:" + candidateResource.getKey());
                        }

                    } else {
                        LOG.info("candidate resource is null.");
                    }
                }
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(SemanticSourceFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InstantiationException ex) {
                java.util.logging.Logger.getLogger(SemanticSourceFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                java.util.logging.Logger.getLogger(SemanticSourceFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Merges one page's entities into the running maps. The first page naming an entity fixes its
     * mention, and later pages add to its score and occurrence count; for example, scores 0.8 and
     * 0.6 with 3 and 2 occurrences on two pages give 1.4 and 5.
     */
    private void aggregateToExistingEntities(KeyInfoList entities) {

        Iterator<KeyInfoList.KeyInfo> entityIterator = entities.iterator();
        while (entityIterator.hasNext()) {
            KeyInfoList.KeyInfo entityinfo = entityIterator.next();

            String entityName = entityinfo.getKey();

            String mention = (String) entityinfo.getValue("mentionName");
            Integer nbOccCurrent = (Integer) entityinfo.getValue("nbOccurrences");
            Double scoreCurrent = (Double) entityinfo.getValue("disambiguationScore");

            // scoreEntities is the membership test, so frequencyEntities and entityMentions must
            // always be updated alongside it.
            if (scoreEntities.containsKey(entityName)) {
                Double currentScore = scoreEntities.get(entityName);
                int currentNb = frequencyEntities.get(entityName);

                scoreEntities.put(entityName, currentScore + scoreCurrent);
                frequencyEntities.put(entityName, currentNb + nbOccCurrent.intValue());

            } else {
                entityMentions.put(entityName, mention);
                scoreEntities.put(entityName, scoreCurrent);
                frequencyEntities.put(entityName, nbOccCurrent);
            }
        }

    }

    /**
     * Both getters return the lists built by the most recent extract call that got past the
     * candidate checks.
     */
    public KeyInfoList getSourceEntities() {
        return sourceEntities;
    }

    public KeyInfoList getSourceDomains() {
        return sourceDomains;
    }

    /**
     * Copies the entries into a list, sorts it and reinserts them into a LinkedHashMap so
     * iteration follows score order: highest first with the default SORT_DESC false, lowest first
     * when true. Equal scores keep their HashMap order, since Collections.sort is stable.
     */
    private LinkedHashMap<String, Double> sortByValue(HashMap<String, Double> semanticFeaturesScored) {

        List<Map.Entry<String, Double>> list = new LinkedList<Map.Entry<String, Double>>(semanticFeaturesScored.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<String, Double>>() {

            public int compare(Map.Entry<String, Double> o1, Map.Entry<String, Double> o2) {
                if (SORT_DESC) {
                    return (o1.getValue()).compareTo(o2.getValue());
                } else {
                    return (o2.getValue()).compareTo(o1.getValue());
                }
            }
        });
        LinkedHashMap<String, Double> sortedMap = new LinkedHashMap<String, Double>();
        for (Map.Entry<String, Double> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    /**
     * Fills sourceEntities with the TOPK highest-scored entities. The average is summed score over
     * summed occurrences, e.g. 4.5 over 9 gives 0.5, and a zero count yields Infinity or NaN
     * rather than an exception.
     */
    private void putKSortedEntities() {

        // A fresh list each call, so entities from a previous source never carry over.
        sourceEntities = SOURCE_ENTITIES_FACTORY.create();

        LinkedHashMap<String, Double> sortedEntities = selectTopK(sortByValue(scoreEntities));
        for (String entityName : sortedEntities.keySet()) {
            Integer freq = frequencyEntities.get(entityName);
            Double score = sortedEntities.get(entityName);
            sourceEntities.put(entityName, new Object[]{
                        entityMentions.get(entityName),
                        freq,
                        score,
                        score.doubleValue() / freq.intValue()
                    });


        }

    }

    /**
     * The tf-idf scores must be computed before they are read per reference. Each domain's nonzero
     * scores are then summed over all references, e.g. 0.2 in one and 0.3 in another give 0.5, and
     * the TOPK largest sums are kept.
     */
    private void putKSortedDomains() {

        HashMap<String, Double> finalDomains = new HashMap<String, Double>();
        sourceDomains = SOURCE_DOMAINS_FACTORY.create();
        domainsTfIdfPerSource.computeDomainsTfIdfScore();
        HashMap<String, HashMap<String, Double>> domainsTfIdf = domainsTfIdfPerSource.getDomainsForReferences();
        Iterator<String> referencesIterator = domainsTfIdf.keySet().iterator();
        while (referencesIterator.hasNext()) {
            String docId = referencesIterator.next();
            HashMap<String, Double> domainScores = domainsTfIdf.get(docId);
            Iterator<String> domainIterator = domainScores.keySet().iterator();
            while (domainIterator.hasNext()) {
                String domain = domainIterator.next();
                Double tfIdfScore = domainScores.get(domain);
                // Zero scores are dropped, so a domain scoring zero everywhere never appears in
                // the result.
                if (tfIdfScore.doubleValue() != 0) {
                    if (finalDomains.containsKey(domain)) {

                        finalDomains.put(domain, finalDomains.get(domain) + tfIdfScore);

                    } else {
                        finalDomains.put(domain, tfIdfScore);
                    }
                }
            }
        }
        int i = 0;
        System.out.println("\n\nFINAL SOURCE DOMAINS:");
        LinkedHashMap<String, Double> sorted = sortByValue(finalDomains);
        Iterator<String> domainIterator = sorted.keySet().iterator();
        while (domainIterator.hasNext()) {
            String domain = domainIterator.next();
            Double rankedTotalTfIdf = sorted.get(domain);
            // Entries past TOPK are still iterated but not added; the counter only limits
            // insertion.
            if (i < TOPK) {
                sourceDomains.put(domain, new Object[]{
                            rankedTotalTfIdf
                        });
                LOG.info("-->" + rankedTotalTfIdf + " :: " + domain);

            }
            i++;
        }

    }

    /**
     * Keeps the first TOPK keys in the map's iteration order. It is given the LinkedHashMap from
     * sortByValue, so those are the highest-ranked ones, and a map with fewer than TOPK entries is
     * kept whole.
     */
    private LinkedHashMap<String, Double> selectTopK(HashMap<String, Double> data) {

        LinkedHashMap<String, Double> topkSemanticFeatures = new LinkedHashMap<String, Double>();
        Iterator<String> entitiesIterator = data.keySet().iterator();
        int i = 0;
        while (entitiesIterator.hasNext()) {
            String key = entitiesIterator.next();
            if (i < TOPK) {
                topkSemanticFeatures.put(key, data.get(key));
            }
            i++;
        }
        return topkSemanticFeatures;
    }

    @Override
    public ExtractionResult extract(ResourceVersion feed) throws ExtractionException {
        try {
            // A URISyntaxException from init is only logged; extraction continues with whatever
            // init set before the failure.
            init();
        } catch (URISyntaxException ex) {
            java.util.logging.Logger.getLogger(SemanticSourceFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Accumulators are rebuilt per source so scores from one feed never mix with the next.
        entityMentions = new HashMap<String, String>();
        frequencyEntities = new HashMap<String, Integer>();
        scoreEntities = new HashMap<String, Double>();
        domainsTfIdfPerSource = new ScoreDomainsTfIdfPerSource();

        if (!feed.hasQualifierValue("candidates", "candidates")) {
            addToHadoopCounter("Skipped because no candidates", 1L);
            return new ExtractionResult(getOutputSchema());
        } else {
            UrlVersionList candidates = feed.getQualifierValue("candidates", "candidates");
            // Sources with fewer than 10 candidates are skipped like those with none, returning an
            // empty result.
            if (candidates.size() < 10) {
                addToHadoopCounter("\"Skipped because no candidates\"", 1L);
                return new ExtractionResult(getOutputSchema());
            }
            ExtractionResult results = new ExtractionResult(getOutputSchema());
            iterateThroughCandidates(candidates);

            // Entities must be ranked before the checks below, and domains are ranked even if the
            // entities turn out empty.
            putKSortedEntities();
            putKSortedDomains();
            // With no entities the method returns before looking at domains, so domains are only
            // emitted and stored for sources that also have entities.
            if (sourceEntities == null || sourceEntities.size() == 0) {
                return results;
            } else {

                System.out.println("sourceEntities=" + sourceEntities);
                results.addFeature(new Feature(ENTITIES_FEATURE, sourceEntities));
                String feedurl = feed.getKey();
                // Each list is written twice to the service, as its plain string form and as an
                // indexing form, keyed by cluster, collection name and source key.
                activeSourceApiClient.setFeature(clusterId, tableName, feedurl, ENTITIES_FEATURE, sourceEntities.toString());
                activeSourceApiClient.setFeature(clusterId, tableName, feedurl, "entities_index", sourceEntities.toStringForIndexing());
            }

            // sourceDomains is never null here because putKSortedDomains always creates it.
            if (sourceDomains.size() == 0) {
                System.out.println("there are no aggregated domains for this source.");
                return results;
            } else {
                results.addFeature(new Feature(DOMAINS_FEATURE, sourceDomains));
                String feedurl = feed.getKey();
                activeSourceApiClient.setFeature(clusterId, tableName, feedurl, DOMAINS_FEATURE, sourceDomains.toString());

                activeSourceApiClient.setFeature(clusterId, tableName, feedurl, "domains_index", sourceDomains.toStringForIndexing());
            }
            return results;
        }
    }

    protected void createInputSchema() {

        // Declares the candidate list read in extract and the meta content column as inputs.
        addFeatureToInputSchema("candidates", "candidates", UrlVersionList.class);
        addFeatureToInputSchema("meta", "content", String.class);

    }

    protected void createOutputSchema() {
        addFeatureToOutputSchema(ENTITIES_FEATURE, KeyInfoList.class.toString());
        addFeatureToOutputSchema(DOMAINS_FEATURE, KeyInfoList.class.toString());

        // These are the parameters init reads and rejects when null or empty.
        addExpectedParameter("sourcedbUrl", String.class.getName());
        addExpectedParameter("sourcedbCluster", String.class.getName());
        addExpectedParameter("sourcedbCredentials", String.class.getName());
    }

    @Override
    public void destroy() {
        super.destroy();
        if (activeSourceApiClient != null) {
            // Reports the client's total request time as a counter before closing; skipped when no
            // client was built.
            addToHadoopCounter("SemanticSourceFeaturesExtractor (ms)", activeSourceApiClient.getTotalRequestTime());
            activeSourceApiClient.close();
        }
    }

    @Override
    public boolean withTimeOut() {
        return false;
    }
}
