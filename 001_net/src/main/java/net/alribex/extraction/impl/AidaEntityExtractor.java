/*
 * Annotates a stored page with disambiguated named entities by running the AIDA library in the
 * same process. On each extract call the class first runs a one-time init that resolves its
 * settings. It then picks the text to annotate: the baseline articles feature when the page has
 * one, or else the cleaned HTML body. It prepares that text with a shared Stanford hybrid
 * preparator and disambiguates it with cocktail-party settings. The surviving mention-to-entity
 * pairs are emitted as one KeyInfoList feature. Any failure along this path is logged and surfaces
 * as an ExtractionException.
 */
package net.alribex.extraction.impl;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import mpi.aida.AidaManager;
import mpi.aida.Disambiguator;
import mpi.aida.Preparator;
import mpi.aida.config.settings.DisambiguationSettings;
import mpi.aida.config.settings.PreparationSettings;
import mpi.aida.config.settings.disambiguation.CocktailPartyDisambiguationSettings;
import mpi.aida.config.settings.preparation.StanfordHybridPreparationSettings;
import mpi.aida.data.DisambiguationResults;
import mpi.aida.data.PreparedInput;
import mpi.aida.data.ResultEntity;
import mpi.aida.data.ResultMention;

import net.alribex.extraction.util.LoadProperties;
import net.alribex.extraction.util.TextEncodingDetection;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.forest.util.HtmlToXml;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.hbase.impl.StringArrayWritable;

import org.apache.hadoop.conf.Configuration;

/**
 * Performs Named Entity Disambiguation by using aida Java API
 * Extractor parameters:
 * sourcedbUrl, sourcedbCluster, sourcedbCredentials
 * <p/>
 *
 * @see net.alribex.service.aida.AIDAServiceClient
 *
 */

public class AidaEntityExtractor extends Extractor {

    /**
     * Feature and field names used in the output: the feature name keys the result, and the other
     * three name the columns of each KeyInfoList row.
     */
    public static final String ENTITIES_FEATURE = "annotatedEntities";
    public static final String ENTITY_NAME = "entityName";
    public static final String WIKI_URI = "wikipediaUri";
    public static final String DISAMBIGUATION_SCORE = "score";

    //**** parameters to handle aida

    public static final String DATABASE_TYPE = "type";
    public static final String DATABASE_SCHEMA = "schema";
    public static final String DATABASE_USER= "username";
    public static final String PORT = "port";
    public static final String MAX_CONNECTIONS = "maxConnection";
    public static final String DATA_ACCESS = "dataAccess";
    public static final String HOSTNAME = "hostname";
    public static final String NUM_THREADS = "eeNumThreads";

    /**
     * Settings resolved once by init, with the extractor parameter taking precedence over the
     * value in the loaded properties file.
     */
    private String databaseType;
    private String hostname;
    private String port;
    private String databaseSchema;

    private String databaseUser;

    private String dataAccess;
    private String nbThreads;
    private String maxConnections;

    /**
     * Row layout of the output list, in the order entity name, Wikipedia URL, score; aidannotate
     * builds each row's Object[] in this same order.
     */
    public static final KeyInfoList.Factory ENTITY_LIST_FACTORY =
            KeyInfoList.Factory.newInstance().addField(ENTITY_NAME, String.class).addField(
                    WIKI_URI, String.class).addField(DISAMBIGUATION_SCORE, Double.class);

    private LoadProperties aidaProperties;

    //  static var
    private static Preparator preparator = new Preparator();
    /**
     * Static, so the preparator and its settings are built once per class load and shared by every
     * instance of this extractor.
     */
    private static PreparationSettings prepSettings = new StanfordHybridPreparationSettings();



    /**
     * Set only at the end of init, after all three sourcedb checks pass; a failed check therefore
     * leaves it false and the checks run again on the next extract call.
     */
    private boolean initialized = false;

    /**
     * Public Constructor
     *
     * @param name   the name of the looked extractor factory
     * @param config the top-level configuration
     */
    public AidaEntityExtractor(String name, Configuration config) {
        super(name, config);
    }

    /**
     * Resolves every setting in the same way: the configured extractor parameter first, then the
     * property of the same key from LoadProperties. For example, if no "port" parameter is set,
     * port takes props.getProperty("port"), which may be null when that key is also absent.
     */
    private void init() {
        if (initialized) {
            return;
        }

        aidaProperties = new LoadProperties();
        Properties props = aidaProperties.getConfiguredProperties();
        Object dbtype = getParameter(DATABASE_TYPE);
        if (dbtype != null) databaseType = (String) dbtype;
        else databaseType=props.getProperty(DATABASE_TYPE);
        System.out.println("databaseType="+databaseType);

        Object dtaccess = getParameter(DATA_ACCESS);
        if (dtaccess != null) dataAccess = (String) dtaccess;
        else dataAccess=props.getProperty(DATA_ACCESS);
        System.out.println("dataAccess="+dataAccess);

        Object dbschema = getParameter(DATABASE_SCHEMA);
        if (dbschema != null) databaseSchema = (String) dbschema;
        else databaseSchema=props.getProperty(DATABASE_SCHEMA);
        System.out.println("databaseSchema="+databaseSchema);

        Object portnb = getParameter(PORT);
        if (portnb != null) port = (String) portnb;
        else port=props.getProperty(PORT);
        System.out.println("port="+port);


        Object maxcon= getParameter(MAX_CONNECTIONS);
        if (maxcon != null) maxConnections = (String) maxcon;
        else maxConnections=props.getProperty(MAX_CONNECTIONS);
        System.out.println("maxConnections="+maxConnections);

        Object dbuser = getParameter(DATABASE_USER);
        if (dbuser != null) databaseUser = (String) dbuser;
        else databaseUser=props.getProperty(DATABASE_USER);
        System.out.println("databaseUser="+databaseUser);

        Object hostnm = getParameter(HOSTNAME);
        if (hostnm != null) hostname = (String) hostnm;
        else hostname=props.getProperty(HOSTNAME);
        System.out.println("hostname="+hostname);

        Object nbthrds = getParameter(NUM_THREADS);
        if (nbthrds != null) nbThreads = (String) nbthrds;
        else nbThreads=props.getProperty(NUM_THREADS);
        System.out.println("nbThreads="+nbThreads);

        // sourcedb
        String baseUrl = (String)getParameter("sourcedbUrl");
        // The sourcedb values are only checked for presence; an absent or empty value throws
        // IllegalArgumentException, which extract does not catch because init runs before its try
        // block.
        if(baseUrl == null || baseUrl.isEmpty())
            throw new IllegalArgumentException("Missing sourcedb url");
        String clusterId = (String) getParameter("sourcedbCluster");
        if(clusterId == null || clusterId.isEmpty())
            throw new IllegalArgumentException("Missing cluster id");
        String credentialsValue = (String)getParameter("sourcedbCredentials");
        if(credentialsValue == null || credentialsValue.isEmpty())
            throw new IllegalArgumentException("Missing credentials");

        initialized = true;

    }



    /**
     *
     * @param pageResource
     * @return the cleaned body text of the document
     * @throws java.io.IOException
     * @throws net.alribex.extractor.ExtractionException
     */
    public static String getFullTextOfDocument(ResourceVersion pageResource)
            throws IOException, ExtractionException {

        // The content stream is requested twice, once to detect its encoding and once to parse it
        // with that encoding; the method returns the text of the cleaned body.
        HtmlToXml toxml = new HtmlToXml();
        toxml.setXmlDocument(pageResource.getContentAsInputStream(), TextEncodingDetection.getEncoding(pageResource.getContentAsInputStream()));
        return toxml.getCleanedBody().getText().toString();
    }
    /**
     * Annotates the given text using aida as embedded java.
     * @param id
     * @param contents
     * @return
     * @throws Exception
     */
    public KeyInfoList aidannotate(String id, String contents) throws Exception {


        // Create the return result.
        KeyInfoList annotatedEntityList = ENTITY_LIST_FACTORY.create();

        // Prepare the document.
        PreparedInput preparedInput = preparator.prepare(id, contents, prepSettings);

        // Perform disambiguation.
        // Currently using default "CocktailParty" settings.
        DisambiguationSettings settings = new CocktailPartyDisambiguationSettings();
        // A new Disambiguator is built for each call; only the preparator and the preparation
        // settings are reused across calls.
        Disambiguator d = new Disambiguator(preparedInput, settings);
        DisambiguationResults disambiguate = d.disambiguate();

        // Process result, skipping mentions with no matching entity.
        for (ResultMention rm : disambiguate.getResultMentions()) {
            // Takes the single best-scoring entity for each mention; the mention's surface text
            // becomes the key of the output row.
            ResultEntity re = disambiguate.getBestEntity(rm);

            String mention = rm.getMention();
            String entityName = re.getEntity();
            String wikiUrl = AidaManager.getWikipediaUrl(re);

            double score = re.getDisambiguationScore();

            // Mentions whose best entity has this marker name are left out, so the list can be
            // empty even when mentions were found.
            if (!entityName.equals("--NME--")) {
                annotatedEntityList.put(mention, new Object[]{entityName, wikiUrl, score});
            }
        }
        return annotatedEntityList;
    }

    @Override
    public ExtractionResult extract(ResourceVersion pageResource) throws ExtractionException {

        // Runs on every call, but it returns at once after the first successful run.
        init();

        //create a new extraction result
        ExtractionResult result = new ExtractionResult(getOutputSchema());

        // We extract the articles feature,

        StringArrayWritable articles = null;
        // Reads the articles feature written by an earlier baseline pass. When that feature is
        // absent, the cleaned body text of the page is annotated instead.
        if (pageResource.hasQualifierValue("baseline", "articles")) {
            // Articles text takes precedence; the fallback in the try block parses the raw content
            // only when this feature is missing.
            articles = pageResource.getQualifierValue("baseline", "articles");
        }
        else {
             System.out.println("There is no articles feature set for this feed." +
                     " This must be the first time Aida is called for this source. Procedeeing to article extraction.");
        }
        try {
                // We got the articles feature, or else the page's text
                String contents = articles != null ? articles.toString() : getFullTextOfDocument(pageResource);
                // The page key is passed as the document id for preparation.
                KeyInfoList annotation = aidannotate(pageResource.getKey(), contents);
                //run embedded aida, create the output
                result.addFeature(new Feature(ENTITIES_FEATURE, annotation));


        } catch (Exception ex) {
            // Any failure in preparation or disambiguation is logged and passed on to the caller.
            Logger.getLogger(AidaEntityExtractor.class.getName()).log(Level.SEVERE, null, ex);
            // ExtractionExceptions are rethrown unchanged, and other exceptions are wrapped with
            // their message, so callers only ever see ExtractionException from this block.
            if (ex instanceof ExtractionException) {
                throw (ExtractionException) ex;
            }
            throw new ExtractionException(ex.getMessage(), ex);
        }

        return result;
    }

    @Override
    protected void createInputSchema() {

        // Declares all settings that init reads as String parameters, together with the three
        // sourcedb values it requires.
        addExpectedParameter(DATABASE_TYPE, String.class.getName());
        addExpectedParameter(DATABASE_USER, String.class.getName());
        addExpectedParameter(HOSTNAME, String.class.getName());
        addExpectedParameter(PORT, String.class.getName());
        addExpectedParameter(DATABASE_SCHEMA, String.class.getName());
        addExpectedParameter(DATA_ACCESS, String.class.getName());
        addExpectedParameter(MAX_CONNECTIONS, String.class.getName());
        addExpectedParameter(NUM_THREADS, String.class.getName());
        addExpectedParameter("sourcedbUrl", String.class.getName());
        addExpectedParameter("sourcedbCluster", String.class.getName());
        addExpectedParameter("sourcedbCredentials", String.class.getName());


        // Both input paths are declared here: baseline articles for the preferred text, and raw
        // content with its MIME type for the fallback.
        addFeatureToInputSchema("baseline", "articles", StringArrayWritable.class);
        addFeatureToInputSchema("content", "content", byte[].class);
        addFeatureToInputSchema("meta", "detectedMime", String.class);
    }

    @Override
    protected void createOutputSchema() {
        // The only output feature, produced on every successful extract.
        addFeatureToOutputSchema(ENTITIES_FEATURE, KeyInfoList.class.getName());
    }

    /**
     * Whether the operation of the annotator is time dependent
     *
     * @return false
     */
    @Override
    public boolean withTimeOut() {
        // Reports that this annotator does not run under a time limit.
        return false;
    }
}
