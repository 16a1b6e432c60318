/*
 * Annotates a web page's text with disambiguated entities through AIDA and turns them into three
 * features: entities, WordNet domains and Wikipedia categories. extract runs init lazily
 * (settings, Postgres connection, AIDA objects), picks either the page's textContent or its
 * de-duplicated articles, and hands that text to aidannotate. aidannotate fills per-page state
 * (the inherited domain counts and score sums, plus the tfidfDomains and categoriesProcessing
 * objects that extract creates fresh). getWordnetDomainInfoList and the categories step then read
 * that state, so they must run after aidannotate on the same page. destroy closes the database
 * connection opened by init.
 */
package net.alribex.extraction.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import net.alribex.hbase.impl.StringArrayWritable;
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
 * semantic features extractor
 *
 */
public class SemanticPageFeaturesExtractor extends Extractor {

    //List of feature names set by the extractor

    public static final String ENTITIES_FEATURE = "entities";
    public static final String DOMAINS_FEATURE = "domains";
    public static final String CATEGORIES_FEATURE = "categories";
    public static final String NB_OCCURRENCES = "nbOccurrences";
    public static final String DISAMBIGUATION_SCORE = "disambiguationScore";
    public static final String TFIDF_SCORE = "tfidfScore";
    public static final String MENTION_NAME = "mentionName";
    public static final String WIKI_URI = "wikipediaUri";

    /**
     * Entity rows are keyed by entity name and carry the joined mention names, the occurrence
     * count and the summed disambiguation score, in the order the put call in aidannotate passes
     * them.
     */
    public static final KeyInfoList.Factory ENTITY_LIST_FACTORY = KeyInfoList.Factory.newInstance()
            .addField(MENTION_NAME, String.class)
            .addField(NB_OCCURRENCES, Integer.class)
            .addField(DISAMBIGUATION_SCORE, Double.class);
    /**
     * Domain rows carry the number of entities tagged with the domain, the summed disambiguation
     * score of those entities and the aggregated tf-idf score; getWordnetDomainInfoList passes its
     * values in this order.
     */
    public static final KeyInfoList.Factory DOMAIN_LIST_FACTORY = KeyInfoList.Factory.newInstance()
            .addField(NB_OCCURRENCES, Integer.class)
            .addField(DISAMBIGUATION_SCORE, Double.class)
            .addField(TFIDF_SCORE, Double.class);
    public static final KeyInfoList.Factory CATEGORY_LIST_FACTORY = KeyInfoList.Factory.newInstance()
            .addField(NB_OCCURRENCES, Integer.class)
            .addField(DISAMBIGUATION_SCORE, Double.class);
    /**
     * Postgres connexion and queries
     */
    public static final String DATABASE = "aida";
    /**
     * Database name, user and password are given to PostgresConnexion.connectToPostgres in init;
     * TABLE_NAME is the table passed to EntitySemanticQueries for each entity lookup.
     */
    public static final String USERNAME = "yago";
    public static final String PASSWORD = "<password>";
    public static final String TABLE_NAME = "yagofacts";
    /**
     * Opened once in init, shared by every EntitySemanticQueries built in aidannotate, and closed
     * in destroy.
     */
    private Connection aidaRepositoryConnection;
    /**
     * AIDA gazetter parameters:
     */
    private Preparator preparator;
    /* Preparation and disambiguation */
    private PreparationSettings prepSettings;
    /**
     * Built once in init and reused for every page, like the preparator and prepSettings.
     */
    private DisambiguationSettings disambigSettings;
    /* Wordnet domains */
    private HashMap<String, Integer> domainsNbOccInherited;
    /**
     * Per-page maps, replaced on each aidannotate call and read by getWordnetDomainInfoList. For
     * each domain they hold how many distinct entities carry it and the sum of those entities'
     * total disambiguation scores.
     */
    private HashMap<String, Double> domainsScoreInherited;
    /* Maximum length of the annotated articles text */
    private static final int MAX_ARTICLE_LENGTH = 3000;
    /**
     * A mention is dropped unless its best-entity score is strictly above this value, so a score
     * of exactly 0.001 is ignored.
     */
    public static final double MIN_CONFIDENCE_SCORE = 0.001;
    /* domains */
    private ScoreDomainsTfIdfPerPage tfidfDomains;
    /* categories */
    private WikiCategoriesProcessing categoriesProcessing;
    //class variables
    private static final String APPLY_ON_ARTICLES = "true";
    public static final String ARTICLES_OR_TEXTCONTENT = "applyOnArticles"; //if set to "true" it applies on articles, otherwise on textContent
    private boolean applyOnArticles = true;
    //Init status
    private boolean initialized = false;
    private static final Logger LOG = LoggerFactory.getLogger(SemanticPageFeaturesExtractor.class);

    public SemanticPageFeaturesExtractor(String extractorName, Configuration conf) {
        super(extractorName, conf);
    }

    /**
     * Extractor init
     *
     * @throws net.alribex.extractor.ExtractionException
     */
    private void init() throws ExtractionException {

        // extract calls init for every page, so this flag makes setup run once per instance. If
        // setup throws before the end, the flag stays false and setup is retried on the next page.
        if (initialized) {
            return;
        }

        // Both source-db parameters must be present and non-empty; a missing one raises
        // IllegalArgumentException rather than ExtractionException.
        String baseUrl = (String) getParameter("sourcedbUrl");

        if ((baseUrl == null) || (baseUrl.isEmpty())) {
            throw new IllegalArgumentException("Missing sourcedb url");
        }

        String clusterId = (String) getParameter("sourcedbCluster");
        if ((clusterId == null) || (clusterId.isEmpty())) {
            throw new IllegalArgumentException("Missing cluster id");
        }
        String setting = (String) getParameter(ARTICLES_OR_TEXTCONTENT);
        System.out.println("setting value=" + setting);
        // With no parameter, comparing the default constant to "true" makes applyOnArticles true.
        // A given value selects articles only when it equals "true" exactly, so "TRUE" or "yes"
        // selects textContent.
        if (setting == null) {
            applyOnArticles = (APPLY_ON_ARTICLES.equals("true")) ? true : false;
        } else {
            applyOnArticles = (APPLY_ON_ARTICLES.equals(setting)) ? true : false;
        }
        //connect to the AIDA base
        aidaRepositoryConnection = PostgresConnexion.connectToPostgres(DATABASE, USERNAME, PASSWORD);

        //Stanford tagger init.

        LOG.info("Initializing aida preparators... ");
        preparator = new Preparator();
        prepSettings = new StanfordHybridPreparationSettings();

        try {
            // A MissingSettingException from building the timed local settings is wrapped, so
            // callers only see ExtractionException.
            disambigSettings = new TimedLocalDisambiguationSettings();
            // The values 5 and 0.1 are set on the shared settings object before any page is
            // disambiguated.
            disambigSettings.setEntitiesPerMentionConstraint(5);
            disambigSettings.setMaxEntityRank(0.1);
        } catch (MissingSettingException ex) {
            throw new ExtractionException(ex);
        }

        initialized = true;
    }

    /**
     * Runs AIDA preparation and then disambiguation on content, keeps the best entity of each
     * mention scoring above MIN_CONFIDENCE_SCORE, and returns one row per distinct entity. It also
     * resets and fills the inherited domain maps and feeds tfidfDomains and categoriesProcessing,
     * which extract must have created first. Example: mentions "Paris" at 0.6 and again at 0.3,
     * both resolving to the same entity, give one row with count 2 and score 0.9, and the
     * knowledge base is queried only for the first.
     */
    private KeyInfoList aidannotate(String docId, String content) throws Exception {


        // Occurrence counts per entity, and the Entity objects that hold its domains, categories
        // and mention scores; both maps get the same keys.
        HashMap<String, Integer> entityNbOcc = new HashMap<String, Integer>();
        HashMap<String, Entity> entityTrace = new HashMap<String, Entity>();


        KeyInfoList annotatedEntityList = ENTITY_LIST_FACTORY.create();

        PreparedInput preparedInput;
        DisambiguationResults disambiguate;

        // Each AIDA stage is timed under a named tracker and logged from that tracker's last
        // value.
        tracker.startTrackerMilis("Preparator");
        preparedInput = preparator.prepare(docId, content, prepSettings);
        tracker.endTrackerMilis("Preparator");
        LOG.info("Delay for TAGGER=" + tracker.getLastTrackerValue("Preparator"));
        tracker.startTrackerMilis("Disambiguator");
        disambiguate = new Disambiguator(preparedInput, disambigSettings).disambiguate();
        tracker.endTrackerMilis("Disambiguator");
        LOG.info("Delay for DISAMBIGUATOR=" + tracker.getLastTrackerValue("Disambiguator"));
        if (disambiguate != null) {

            /*Processing mentions*/
            List<ResultMention> mentions = null;
            // A NullPointerException from getResultMentions is taken to mean the page has no
            // recognized mentions, and mentions stays null.
            try {

                mentions = disambiguate.getResultMentions();
            } catch (NullPointerException npe) {
                LOG.info("\nStanford tagger doesn't recognize any mentions for this page.");
            }

            if (mentions != null) {
                for (ResultMention mention : mentions) {
                    ResultEntity disambiguatedEntity = disambiguate.getBestEntity(mention);

                    String mentionName = mention.getMention();

                    double score = disambiguatedEntity.getDisambiguationScore();

                    String entityName = disambiguatedEntity.getEntity();
                    // Java escape sequences in the entity name are unescaped before it is used as
                    // a key, so escaped and literal forms of the same name merge.
                    entityName = StringEscapeUtils.unescapeJava(entityName);


                    if (score > MIN_CONFIDENCE_SCORE) {
                        // Only the first occurrence of an entity builds an Entity and queries
                        // Postgres for its domains and categories; later occurrences just
                        // increment the count.
                        if (entityNbOcc.containsKey(entityName)) {
                            entityNbOcc.put(entityName, entityNbOcc.get(entityName) + 1);
                        } else {
                            entityNbOcc.put(entityName, new Integer(1));
                            Entity entity = new Entity(entityName);
                            EntitySemanticQueries semrelated = new EntitySemanticQueries(this.aidaRepositoryConnection);
                            semrelated.setAssociatedKnowledgeAbout(entityName,TABLE_NAME);
                            HashSet<String> domains = semrelated.getWordnetDomains();

                            entity.setDomains(domains);
                            HashSet<String> categories = semrelated.getWikiCategories();
                            entity.setCategories(categories);
                            entityTrace.put(entityName, entity);

                        }
                        // Every accepted mention, the first included, adds its name and score to
                        // the entity, so the entity's total disambiguation score sums over all its
                        // occurrences.
                        entityTrace.get(entityName).addToDisambiguation(mentionName, score);

                    }
                }
            } else {
                LOG.info("ResultMentions are null");
            }
        } else {
            LOG.info("DisambiguationResults: null");
        }

        /*We computed then the domains*/

        domainsNbOccInherited = new HashMap<>();
        // The maps are replaced rather than cleared on each call, so counts from an earlier page
        // do not carry into this one.
        domainsScoreInherited = new HashMap<>();
        for (String entityName : entityTrace.keySet()) {

            Entity entity = entityTrace.get(entityName);

            String mentions = entity.getMentions();
            // The row's count comes from entityNbOcc, and its score is the entity's summed
            // disambiguation score.
            annotatedEntityList.put(entity.getName(), mentions, entityNbOcc.get(entityName), entity.getTotalDisambiguationScore());

            HashSet<String> domains = entity.getWordnetDomains();

            // Each entity adds 1 to a domain's count, whatever its occurrence number, and adds its
            // whole total score to the domain's sum. Example: entities scoring 0.9 and 0.4 that
            // share a domain give a count of 2 and a sum of 1.3.
            for (String domain : domains) {
                if (domainsNbOccInherited.get(domain) == null) {
                    domainsNbOccInherited.put(domain, 1);
                } else {
                    domainsNbOccInherited.put(domain, domainsNbOccInherited.get(domain) + 1);
                }

                if (domainsScoreInherited.get(domain) == null) {

                    domainsScoreInherited.put(domain, entity.getTotalDisambiguationScore());
                } else {
                    domainsScoreInherited.put(domain, domainsScoreInherited.get(domain) + entity.getTotalDisambiguationScore());
                }
                // Called once for each domain of the entity, each time with the entity's full
                // domain set, its total score and its occurrence count.
                tfidfDomains.setDomainsToPageContext(domains, entityName, entity.getTotalDisambiguationScore(), entityNbOcc.get(entityName));
            }

            // The entity's categories join the page-wide category context, which extract reads
            // after this method returns.
            categoriesProcessing.addToContext(entity.getWikiCategories());


        }
        return annotatedEntityList;
    }

    /**
     * Returns the per-entity domain map as it stands without calling computeDomainsTfIdfScore,
     * which perEntityDomainsAggregation does call. tfidfDomains only exists after extract has run.
     */
    public HashMap<String, HashMap<String, Double>> getDomainsTfIdfPerEntity() {
        return tfidfDomains.getDomainsForReferences();
    }

    private HashSet<String> getUniqueArticles(StringArrayWritable articlesValue) {

        // Duplicate article strings collapse into one. The HashSet has no defined order, so text
        // built from it may list the articles in any order.
        String[] articles = articlesValue.toStrings();
        HashSet<String> uniqueArticles = new HashSet<>();
        uniqueArticles.addAll(Arrays.asList(articles));

        return uniqueArticles;
    }

    @Override
    public ExtractionResult extract(ResourceVersion webpage) throws ExtractionException {

        init();
        // Each early return below yields this result with no features.
        ExtractionResult results = new ExtractionResult(getOutputSchema());
        // Fresh per-page accumulators: aidannotate fills them, and the domain and category steps
        // read them.
        tfidfDomains = new ScoreDomainsTfIdfPerPage();
        categoriesProcessing = new WikiCategoriesProcessing();

        //getting the textContent or the articles, depending on the setting:

        String applyOnMe = "";
        if (!applyOnArticles) {
            LOG.info("applying on the textContent...");
            applyOnMe = webpage.getQualifierValue("baseline", "textContent");

            if (applyOnMe == null) {
                LOG.info("There is no textContent for this page, so I don't apply SemanticPageFeatures extractor. ");
                return results;
            }

        } else {
            LOG.info("applying on the article...");
            StringArrayWritable articlesValue = webpage.getQualifierValue("baseline", "articles");
            if (articlesValue == null) {
                LOG.info("There are no articles set for this page, articlesValue is null.");
                return results;
            }


            HashSet<String> uniqueArticles = getUniqueArticles(articlesValue);
            // The set's string form is bracketed and comma-separated, e.g. articles "a" and "b"
            // become "[a, b]" or "[b, a]". Text longer than 3000 characters is cut to its first
            // 3000; textContent is never cut.
            applyOnMe = uniqueArticles.toString();
            if (!applyOnMe.isEmpty()) {
                if (applyOnMe.length() > MAX_ARTICLE_LENGTH) {
                    applyOnMe = applyOnMe.substring(0, MAX_ARTICLE_LENGTH);
                }

            }


        }



        //Based on textContent/articles:
        //I annotate these applyOnMe with AIDA gazetter:


        try {
            // The AIDA document id joins the row key and the version timestamp with a colon.
            String docId = webpage.getKey() + ":" + webpage.getVersion().getTimestamp();
            KeyInfoList pageEntities = aidannotate(docId, applyOnMe);

            if (pageEntities == null) {
                LOG.info("\n-->null pageEntities for page: " + webpage.getKey());
                return results;
            }


            results.addFeature(new Feature(ENTITIES_FEATURE, pageEntities));


        } catch (Exception ex) {
            // A failure during annotation is only logged here, and through java.util.logging
            // rather than the class logger. The entities feature is then absent, but domains and
            // categories are still added from whatever the accumulators hold.
            java.util.logging.Logger.getLogger(SemanticPageFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
        }

        tracker.startTrackerMilis("WordnetDomainsAccess");

        // Reads the inherited maps and tfidfDomains, which aidannotate filled for this page.
        KeyInfoList pageDomains = getWordnetDomainInfoList();
        tracker.endTrackerMilis("WordnetDomainsAccess");
        LOG.info("Delay for Wordnet domains=" + tracker.getLastTrackerValue("WordnetDomainsAccess"));

        if (pageDomains.size() != 0) {
            LOG.info("\n-->pageDomains=" + pageDomains);
        } else {
            LOG.info("There are no domains set for this page.");
        }

        // The domains and categories features are added even when their lists are empty.
        results.addFeature(new Feature(DOMAINS_FEATURE, pageDomains));

        KeyInfoList pageCategories = categoriesProcessing.getCategoriesResult();

        results.addFeature(new Feature(CATEGORIES_FEATURE, pageCategories));

        return results;
    }

    /**
     * Asks tfidfDomains to compute its scores, then sums each domain's tf-idf over all entities.
     * Example: entity A with sport 0.4, and entity B with sport 0.1 and music 0.3, give sport 0.5
     * and music 0.3.
     */
    public HashMap<String, Double> perEntityDomainsAggregation() {

        HashMap<String, Double> domainsScoreComputed = new HashMap<>();

        tfidfDomains.computeDomainsTfIdfScore();
        HashMap<String, HashMap<String, Double>> domainsPerEntity = tfidfDomains
                .getDomainsForReferences();

        for (String entity : domainsPerEntity.keySet()) {
            HashMap<String, Double> tfidfs = domainsPerEntity.get(entity);

            for (String domainName : tfidfs.keySet()) {
                Double tfidf = tfidfs.get(domainName);
                if (domainsScoreComputed.containsKey(domainName)) {
                    domainsScoreComputed.put(domainName, tfidf + domainsScoreComputed.get(domainName));
                } else {
                    domainsScoreComputed.put(domainName, tfidf);
                }
            }
        }

        return domainsScoreComputed;
    }

    /**
     * Builds domain rows from the aggregated tf-idf scores. A page with exactly one domain gets a
     * single row with count 1, score 1.0 and tf-idf 1.0, and that domain is kept even if it is one
     * of the cut-off names. Otherwise, each domain except the six named ones is listed in the
     * reversed comparator order, with its inherited count and score and its aggregated tf-idf. An
     * empty map yields an empty list.
     */
    private KeyInfoList getWordnetDomainInfoList() {

        KeyInfoList domainList = DOMAIN_LIST_FACTORY.create();
        Double finalScore;
        Double scoreInherited;
        Integer nbOccInherited;
        // For domains, I take the tfidf scores instead:
        HashMap<String, Double> domainsTfIdf = this.perEntityDomainsAggregation();

        //Domains are sorted by score and the top-level domains person, geography, economy,
        //administration, town planning and buildings are cut off from the list.

        if (domainsTfIdf.size() == 1) {

            String domain = domainsTfIdf.keySet().iterator().next();


            domainList.put(domain, 1, new Double(1.0), new Double(1.0));
        } else {
            List<Map.Entry<String, Double>> sortedList = new ArrayList<Map.Entry<String, Double>>(domainsTfIdf.entrySet());
            Collections.sort(sortedList, Collections.reverseOrder(new ValueThenKeyComparator()));
            Iterator<Map.Entry<String, Double>> sortedDomainsIterator = sortedList.iterator();

            while (sortedDomainsIterator.hasNext()) {
                Map.Entry<String, Double> inorder = sortedDomainsIterator.next();
                String domain = inorder.getKey();
                //omitting the cut-off domains:
                if (!domain.equals("person") && !domain.equals("geography") && !domain.equals("economy") && !domain.equals("administration") && !domain.equals("town planning") && !domain.equals("buildings")) {
                    finalScore = inorder.getValue();
                    scoreInherited = domainsScoreInherited.get(domain);
                    nbOccInherited = domainsNbOccInherited.get(domain);

                    domainList.put(domain, nbOccInherited, scoreInherited, finalScore);
                }
            }
        }

        return domainList;
    }

    @Override
    protected void createInputSchema() {
        // Declares the input columns and the parameters this extractor expects, including the
        // applyOnArticles switch and the source-db values that init checks.
        addFeatureToInputSchema("meta", "language", String.class);
        addFeatureToInputSchema("meta", "detectedMime", String.class);
        addFeatureToInputSchema("content", "content", byte[].class);
        addFeatureToInputSchema("baseline", "textContent", String.class);
        addFeatureToInputSchema("baseline", "articles", StringArrayWritable.class);
        addExpectedParameter(ARTICLES_OR_TEXTCONTENT, String.class.getName());
        addExpectedParameter("sourcedbUrl", String.class.getName());
        addExpectedParameter("sourcedbCluster", String.class.getName());
        addExpectedParameter("sourcedbCredentials", String.class.getName());

    }

    @Override
    protected void createOutputSchema() {
        // The three KeyInfoList features that extract may add, under these names.
        addFeatureToOutputSchema(ENTITIES_FEATURE, KeyInfoList.class.getName());
        addFeatureToOutputSchema(DOMAINS_FEATURE, KeyInfoList.class.getName());
        addFeatureToOutputSchema(CATEGORIES_FEATURE, KeyInfoList.class.getName());

    }

    @Override
    public void destroy() {
        super.destroy();
        // A close failure is logged and not rethrown; super.destroy has already run by then.
        if (this.aidaRepositoryConnection != null) {
            try {
                this.aidaRepositoryConnection.close();
            } catch (SQLException ex) {
                java.util.logging.Logger.getLogger(SemanticPageFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Returns false for the withTimeOut flag of the Extractor base class.
     */
    @Override
    public boolean withTimeOut() {
        return false;
    }
}
