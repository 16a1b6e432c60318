/*
 * Runs AIDA named-entity disambiguation over a page's baseline text and turns the result into
 * three KeyInfoList features: entities, WordNet domains and Wikipedia categories. The first
 * extract call runs init, which opens the knowledge-base connection and builds the preparator and
 * settings; every call then replaces the tf-idf and category accumulators. aidannotate fills the
 * entity list and, as it goes, feeds each entity's domains and categories into those accumulators
 * and rebuilds the two inherited-domain maps. getWordnetDomainInfoList reads that state, so it
 * must run after aidannotate for the same page. Because extract overwrites these per-page fields,
 * calls on one instance must not overlap.
 */
package net.alribex.extraction.impl;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import mpi.aida.Disambiguator;
import mpi.aida.Preparator;
import mpi.aida.config.settings.DisambiguationSettings;
import mpi.aida.config.settings.PreparationSettings;
import mpi.aida.config.settings.disambiguation.TimedLocalDisambiguationSettings;
import mpi.aida.config.settings.preparation.StanfordHybridPreparationSettings;
import mpi.aida.data.DisambiguationResults;
import mpi.aida.data.PreparedInput;
import mpi.aida.data.ResultEntity;
import mpi.aida.data.ResultMention;
import mpi.aida.graph.similarity.exception.MissingSettingException;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.forest.util.ValueThenKeyComparator;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.semantics.Entity;
import net.alribex.semantics.EntitySemanticQueries;
import net.alribex.semantics.PostgresConnexion;
import net.alribex.semantics.ScoreDomainsTfIdfPerPage;
import net.alribex.semantics.WikiCategoriesProcessing;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts named entities from the page's baseline text with AIDA, then derives WordNet domain and
 * Wikipedia category features from the disambiguated entities. Domain and category state is
 * rebuilt for every page.
 */
public class SemanticPageFeaturesOnFulltextExtractor extends Extractor {

    /**
     * Feature names and column names used in the output schema and in the KeyInfoList rows built
     * below.
     */
    public static final String ENTITIES_FEATURE = "pageEntities";
    public static final String DOMAINS_FEATURE = "pageTopics";
    public static final String CATEGORIES_FEATURE = "pageCategories";
    public static final String NB_OCCURRENCES = "nbOccurrences";
    public static final String DISAMBIGUATION_SCORE = "disambiguationScore";
    public static final String TFIDF_SCORE="tfidfScore";
    public static final String MENTION_NAME = "mentionName";
    public static final String WIKI_URI = "wikipediaUri";

    //Schema: idEntity (String) -> mentions of that entity (String), nbOccurrences (Integer), disambiguationScore (Double)
    public static final KeyInfoList.Factory ENTITY_LIST_FACTORY = KeyInfoList.Factory
            .newInstance().addField(MENTION_NAME, String.class)
            .addField(NB_OCCURRENCES, Integer.class)
            .addField(DISAMBIGUATION_SCORE, Double.class);

    /**
     * Each row maps a domain name to nbOccurrences, disambiguationScore and tfidfScore.
     * getWordnetDomainInfoList builds its Object[] values in this same column order.
     */
    public static final KeyInfoList.Factory DOMAIN_LIST_FACTORY = KeyInfoList.Factory
            .newInstance().
            addField(NB_OCCURRENCES, Integer.class)
            .addField(DISAMBIGUATION_SCORE, Double.class)
            .addField(TFIDF_SCORE, Double.class);

    /**
     * Category rows use a count and a score column. The rows themselves are produced by
     * WikiCategoriesProcessing.getCategoriesResult.
     */
    public static final KeyInfoList.Factory CATEGORY_LIST_FACTORY = KeyInfoList.Factory
            .newInstance()
            .addField(NB_OCCURRENCES, Integer.class)
            .addField(DISAMBIGUATION_SCORE, Double.class);

    //KBase parameters
    public static final String DATABASE = "aida";
    public static final String USERNAME = "yago";
    public static final String PASSWORD = "<db-password>";
    public static final String TABLE_NAME = "yagofacts";
    /**
     * Opened once in init and closed in destroy. Every entity lookup in aidannotate queries
     * through it.
     */
    private Connection aidaRepositoryConnection;
    private Preparator preparator;
    private PreparationSettings prepSettings;
    private DisambiguationSettings disambigSettings;
    /**
     * For each domain, this counts how many distinct entities on the current page carry it.
     * aidannotate replaces the map on each call.
     */
    private HashMap<String, Integer> domainsNbOccInherited;
    /**
     * For each domain, this sums the total disambiguation scores of the current page's entities
     * that carry it. It is replaced together with domainsNbOccInherited.
     */
    private HashMap<String, Double> domainsScoreInherited;
    /**
     * A mention is kept only when its best entity scores strictly above this value. A score of
     * exactly 0.001 is dropped.
     */
    public static final double MIN_CONFIDENCE_SCORE = 0.001;

    /**
     * Collects per-entity domain data for one page. extract replaces it before each page, so
     * earlier pages never leak into the tf-idf scores.
     */
    private ScoreDomainsTfIdfPerPage tfidfDomains;
    private WikiCategoriesProcessing categoriesProcessing;

    /**
     * Set only at the end of a successful init. If init fails part way, it runs again on the next
     * extract call.
     */
    private boolean initialized = false;
    private static final Logger LOG = LoggerFactory.getLogger(SemanticPageFeaturesExtractor.class);

    /**
     * If WikiCategoriesProcessing cannot be built here, the error is only logged and counted. This
     * is harmless for extraction because extract builds a fresh instance anyway.
     */
    public SemanticPageFeaturesOnFulltextExtractor(String name, Configuration config) {
        super(name, config);
        tfidfDomains = new ScoreDomainsTfIdfPerPage();
        try {
            categoriesProcessing = new WikiCategoriesProcessing();
        } catch (ExtractionException ex) {
            addToHadoopCounter("Exception in terms chain processing initialization", 1);
            java.util.logging.Logger.getLogger(SemanticPageFeaturesExtractor.class.getName()).log(Level.SEVERE, "Exception in terms chain processing initialization", ex);
        }
    }

    /**
     * The resource lookup and its log line come before the initialized check, so they run on every
     * call.
     */
    private void init() throws ExtractionException {
        String problematicClass = "mpi.aida.graph.similarity.context.TimedKeyphrasesContext";
        java.net.URL resource = getClass().getClassLoader().getResource(problematicClass.replace("\\.", "/"));
        LOG.info("aida: " + resource);
        
        if (initialized) {
            return;
        }

        // Missing parameters raise IllegalArgumentException, not ExtractionException. This class
        // only checks the two values for presence and does not use them further.
        String baseUrl = (String) getParameter("sourcedbUrl");
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalArgumentException("Missing sourcedb url");
        }
        String clusterId = (String) getParameter("sourcedbCluster");
        if (clusterId == null || clusterId.isEmpty()) {
            throw new IllegalArgumentException("Missing cluster id");
        }
        
        //connection to Aida's data repository
        aidaRepositoryConnection = PostgresConnexion.connectToPostgres(DATABASE, USERNAME, PASSWORD);
        
        // initializing preprocessing parameters
        LOG.info("Initializing aida preparators... ");
        preparator = new Preparator();
        prepSettings = new StanfordHybridPreparationSettings();
        // Initializing AIDA disambiguation parameters
        try {
            disambigSettings = new TimedLocalDisambiguationSettings();
            // Keeps at most 5 candidate entities per mention.
            disambigSettings.setEntitiesPerMentionConstraint(5);
            disambigSettings.setMaxEntityRank(0.1);
        } catch (MissingSettingException ex) {
            throw new ExtractionException(ex);
        }
        initialized = true;
    }

    /**
     * Entities are grouped by their unescaped name. Only the first mention of an entity triggers
     * the knowledge-base queries for its domains and categories; every accepted mention then adds
     * its mention text and score to that entity. For example, mentions scoring 0.4, 0.3 and 0.0005
     * for one entity give a count of 2, because the third falls below the threshold. A second loop
     * writes one entity row per distinct entity and pushes each entity's domains and categories
     * into the page accumulators.
     */
    private KeyInfoList aidannotate(String docId, String content) throws Exception {

        HashMap<String, Integer> entityNbOcc = new HashMap<String, Integer>();
        HashMap<String, Entity> entityTrace = new HashMap<String, Entity>();

        KeyInfoList annotatedEntityList = ENTITY_LIST_FACTORY.create();

        DisambiguationResults disambiguate = null;
        PreparedInput preparedInput = null;

        // start the preprocessing
        tracker.startTrackerMilis("Preparator");
        preparedInput = preparator.prepare(docId, content, prepSettings);
        tracker.endTrackerMilis("Preparator");
        LOG.info("Delay for TAGGER=" + tracker.getLastTrackerValue("Preparator"));
        
        // start the disambiguation                    
        tracker.startTrackerMilis("Disambiguator");
        disambiguate = new Disambiguator(preparedInput, disambigSettings).disambiguate();
        tracker.endTrackerMilis("Disambiguator");
        LOG.info("Delay for DISAMBIGUATOR=" + tracker.getLastTrackerValue("Disambiguator"));
        if (disambiguate != null) {
            List<ResultMention> mentions = null;
            // Catching the exception leaves mentions null, so the page yields an empty entity list
            // instead of failing.
            try {
                mentions = disambiguate.getResultMentions();
            } catch (NullPointerException npe) {
                // When stanford tagger doesn't recognize any mentions it returns null and therefore crashes
                LOG.info("\nStanford tagger doesn't recognize any mentions for this page.");
            }
            if (mentions != null) {
                for (ResultMention mention : mentions) {
                    ResultEntity disambiguatedEntity = disambiguate.getBestEntity(mention);
                    String mentionName = mention.getMention();
                    double score = disambiguatedEntity.getDisambiguationScore();
                    String entityName = disambiguatedEntity.getEntity();
                    // entity names may contain Java escape sequences
                    entityName = StringEscapeUtils.unescapeJava(entityName);
                    if (score > MIN_CONFIDENCE_SCORE) {

                        // Counts accepted mentions per entity. This count becomes the
                        // nbOccurrences column.
                        if (entityNbOcc.containsKey(entityName)) {
                            entityNbOcc.put(entityName, entityNbOcc.get(entityName) + 1);
                        } else {
                            // On the first occurrence, the knowledge base is queried once for this
                            // entity's WordNet domains and Wikipedia categories.
                            entityNbOcc.put(entityName, new Integer(1));

                            Entity entity = new Entity(entityName);
                            EntitySemanticQueries semrelated = new EntitySemanticQueries(aidaRepositoryConnection);
                            semrelated.setAssociatedKnowledgeAbout(entityName, TABLE_NAME);
                            HashSet<String> domains = semrelated.getWordnetDomains();
                            entity.setDomains(domains);

                            HashSet<String> categories = semrelated.getWikiCategories();
                            entity.setCategories(categories);

                            entityTrace.put(entityName, entity);
                        }
                        // Runs for both new and repeated entities, so every accepted mention is
                        // recorded on its Entity.
                        entityTrace.get(entityName).addToDisambiguation(mentionName, score);
                    }
                }
            } else {
                LOG.info("ResultMentions are null");
            }
        } else {
            LOG.info("DisambiguationResults: null");
        }

        // These maps are rebuilt even when no mentions were found, which leaves them empty rather
        // than holding the previous page's values.
        domainsNbOccInherited = new HashMap<String, Integer>();
        domainsScoreInherited = new HashMap<String, Double>();

        for (String entityName : entityTrace.keySet()) {
            Entity entity = entityTrace.get(entityName);
            String mentions = entity.getMentions();
            Double disambiguationScore = entity.getTotalDisambiguationScore();
            Integer nbOccEntity= entityNbOcc.get(entityName);
            annotatedEntityList.put(entity.getName(), new Object[]{mentions, nbOccEntity, disambiguationScore});

            HashSet<String> domains = entity.getWordnetDomains();
            // Each entity adds one to the domain's count and adds its total score to the domain's
            // sum. For example, entities scoring 0.8 and 0.5 that both carry "music" give a count
            // of 2 and a sum of 1.3.
            for (String domain : domains) {
                if (domainsNbOccInherited.get(domain) == null) {
                    domainsNbOccInherited.put(domain, new Integer(1));
                } else {
                    domainsNbOccInherited.put(domain, domainsNbOccInherited.get(domain) + 1);
                }
                
                if (domainsScoreInherited.get(domain) == null) {
                    domainsScoreInherited.put(domain, disambiguationScore);
                } else {
                    domainsScoreInherited.put(domain, domainsScoreInherited.get(domain) + disambiguationScore);
                }
                tfidfDomains.setDomainsToPageContext(domains, entityName, disambiguationScore, nbOccEntity);
            }

            HashSet<String> categories = entity.getWikiCategories();
            // Categories from every distinct entity are pooled into the page's category context.
            categoriesProcessing.addToContext(categories);
        }
        return annotatedEntityList;
    }

    /**
     * Returns the per-entity domain map of whichever page extract processed last.
     */
    public HashMap<String, HashMap<String, Double>> getDomainsTfIdfPerEntity() {
        return tfidfDomains.getDomainsForReferences();
    }   

    @Override
    public ExtractionResult extract(ResourceVersion webpage) throws ExtractionException {
        // init runs before the accumulators are replaced, so the connection and settings exist
        // before aidannotate needs them.
        this.init();
        tfidfDomains = new ScoreDomainsTfIdfPerPage();
        categoriesProcessing = new WikiCategoriesProcessing();
         
        ExtractionResult results = new ExtractionResult(getOutputSchema());
        KeyInfoList pageEntities = null;
        try {            
            /*  ->plain text extraction*/
            String fullText = webpage.getQualifierValue("baseline", "textContent");
            // Null text returns a result with no features. Empty text skips annotation, which
            // leaves pageEntities null and triggers the early return below.
            if(fullText==null){
                LOG.info("Null fulltext. Verify with HtmlToXml.");
                return results;
            } 
            if (!fullText.isEmpty()) {
                // The document id joins the row key and version timestamp, e.g. "key--1234".
                String docId = webpage.getKey() + "--" + webpage.getVersion().getTimestamp();                
                pageEntities = aidannotate(docId, fullText);
            }

        } catch (IOException ioEx) {
            java.util.logging.Logger.getLogger(SemanticPageFeaturesOnFulltextExtractor.class.getName()).log(Level.SEVERE, null, ioEx);
        } catch(Exception ex){
            java.util.logging.Logger.getLogger(SemanticPageFeaturesOnFulltextExtractor.class.getName()).log(Level.SEVERE, null, ex);
        }
      
        if (pageEntities == null) {
            LOG.info("\n-->null pageEntities for page: " + webpage.getKey());
            return results;
        }
        
        results.addFeature(new Feature(ENTITIES_FEATURE, pageEntities));

        //To give the domains to the feature
        tracker.startTrackerMilis("WordnetDomainsAccess");
        KeyInfoList pageDomains = null;
        // Must follow aidannotate, because it reads tfidfDomains and the inherited-domain maps
        // filled there.
        pageDomains = getWordnetDomainInfoList();
        tracker.endTrackerMilis("WordnetDomainsAccess");
        LOG.info("Delay for Wordnet domains="+tracker.getLastTrackerValue("WordnetDomainsAccess"));
        results.addFeature(new Feature(DOMAINS_FEATURE, pageDomains));
        
        KeyInfoList pageCategories = categoriesProcessing.getCategoriesResult();
        results.addFeature(new Feature(CATEGORIES_FEATURE, pageCategories));

        // The factory-created list is never null here, so only its size decides which message is
        // logged.
        if (pageDomains.size() != 0) {
            
            LOG.info("\n-->pageDomains=" + pageDomains);            
        } else {
            LOG.info("There are no domains set for this page.");
        }
        return results;
    }
    
    /**
     * Triggers the tf-idf computation, then sums each domain's tf-idf across all entities. For
     * example, "music" at 0.2 for one entity and 0.5 for another totals 0.7.
     */
    public HashMap<String,Double> perEntityDomainsAggregation(){
        HashMap<String,Double> domainsScoreComputed = new HashMap<String,Double>();
        tfidfDomains.computeDomainsTfIdfScore();
        HashMap<String,HashMap<String,Double>> domainsPerEntity= tfidfDomains.getDomainsForReferences();
        
        Set<String> entities = domainsPerEntity.keySet();
        for(String entity: entities){
            HashMap<String,Double> tfidfs=domainsPerEntity.get(entity);
            for(String domainName: tfidfs.keySet()){
                Double tfidf = tfidfs.get(domainName);
                if(domainsScoreComputed.containsKey(domainName)){
                    domainsScoreComputed.put(domainName, tfidf+domainsScoreComputed.get(domainName));
                }
                else{
                    domainsScoreComputed.put(domainName, tfidf);
                }                
            }
        }
        return domainsScoreComputed;        
    }
    
    /**
     * When exactly one domain exists, it gets a fixed row (1, 1.0, 1.0) that ignores the inherited
     * values and skips the exclusion list. Otherwise, domains are sorted by descending total
     * tf-idf, with ties broken by key. The six listed domains are skipped, and each remaining
     * domain gets its inherited count and score plus its tf-idf. With no domains at all, the list
     * stays empty.
     */
    private KeyInfoList getWordnetDomainInfoList() {
        KeyInfoList domainList = DOMAIN_LIST_FACTORY.create();
        
        HashMap<String,Double> domainsTfIdf = perEntityDomainsAggregation();
        
        //Special cases     
        //If there is only one domain in the whole page semantic context, put it into the feature.
        if (domainsTfIdf.size() == 1) {
            String domain= domainsTfIdf.keySet().iterator().next();
            domainList.put(domain,new Object[]{new Integer(1), new Double(1.0),new Double(1.0)});
        }         
        else{
            List<Map.Entry<String, Double>> sortedList = new ArrayList<Map.Entry<String, Double>>(domainsTfIdf.entrySet());
        Collections.sort(sortedList, Collections.reverseOrder(new ValueThenKeyComparator()));

        Iterator<Map.Entry<String, Double>> sortedDomainsIterator = sortedList.iterator();
        while (sortedDomainsIterator.hasNext()) {
            Map.Entry<String, Double> record = sortedDomainsIterator.next();            
            String domain = (String)record.getKey();
            
            // These six domain names never appear in the multi-domain output.
            if(domain.equals("person") || 
                    domain.equals("geography") || domain.equals("economy") || domain.equals("administration") || domain.equals("town planning") || domain.equals("buildings")){                    
                continue;                
            }            
                Double finalScore = (Double)record.getValue();
                Double scoreInherited= domainsScoreInherited.get(domain);
                Integer nbOccInherited =domainsNbOccInherited.get(domain);                
                // The values follow the column order declared in DOMAIN_LIST_FACTORY.
                domainList.put(domain, new Object[]{ nbOccInherited,scoreInherited,  finalScore });            
        }            
        }
        return domainList;
    }  

    @Override
    protected void createInputSchema() {
        addFeatureToInputSchema("meta", "language", String.class);
        addFeatureToInputSchema("meta", "detectedMime", String.class);
        addFeatureToInputSchema("content", "content", byte[].class);       
        
        // extract reads only this baseline text. init requires the sourcedbUrl and sourcedbCluster
        // parameters declared below.
        addFeatureToInputSchema("baseline", "textContent", String.class);
        
        addExpectedParameter("sourcedbUrl", String.class.getName());
        addExpectedParameter("sourcedbCluster", String.class.getName());
        addExpectedParameter("sourcedbCredentials", String.class.getName());
    }

    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema(ENTITIES_FEATURE, KeyInfoList.class.getName());
        addFeatureToOutputSchema(DOMAINS_FEATURE, KeyInfoList.class.getName());
        addFeatureToOutputSchema(CATEGORIES_FEATURE, KeyInfoList.class.getName());
    }

    @Override
    public boolean withTimeOut() {
        return false;
    }
    
     /**
      * Closes the connection only if init opened it. A close failure is logged and not rethrown.
      */
     @Override
    public void destroy(){
        super.destroy();
        if(aidaRepositoryConnection != null){
            try{
                aidaRepositoryConnection.close();
            }
            catch(SQLException ex){
                java.util.logging.Logger.getLogger(SemanticPageFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
