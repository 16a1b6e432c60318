/*
 * Post-processes the candidate item pages of a source. For each URL version listed in the row's
 * candidates field, it loads the stored row under the reversed host key at that timestamp and runs
 * it through the views built from updateFT.json. It then writes the views' output fields back to
 * the table and removes the candidate from the source service. Setup is lazy: init runs on the
 * first extract call and keeps the table collection, the views with their merged schemas, and a
 * service client held in a static field shared by all instances.
 */
package net.alribex.extraction.impl.sources;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.alribex.IMConfiguration;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Version;
import net.alribex.service.APICredentials;
import net.alribex.service.sources.SourcesServiceClient;
import net.alribex.types.UrlVersion;
import net.alribex.types.UrlVersionList;
import net.alribex.utils.HostNameReverser;
import net.alribex.views.ExtractionView;
import net.alribex.views.ExtractionViewFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Put;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostprocessItemAnalysis extends Extractor {


    private final static Logger LOG = LoggerFactory.getLogger(PostprocessItemAnalysis.class);

    /**
     * Table access opened in init; it is used for reading rows, writing puts, flushing and
     * closing.
     */
    private ResourceColl collection;

    private List<ExtractionView> views;

    /**
     * Union of the input fields of all views; it limits which columns getRow loads.
     */
    private RowSchema viewInputSchema;

    /**
     * Union of the views' output schemas; it selects which fields of a row are copied into the
     * Put.
     */
    private RowSchema viewOutputSchema;

    // Storage API fields.
    private String clusterId;
    /**
     * Configured table name with "_sourcedb" removed; it is used for reading, for writing and in
     * the candidate removal call.
     */
    private String tableName;

    // Source storage api.
    private static SourcesServiceClient activesourceapi;

    // To check for initialization state.
    private boolean initialized = false;


    public PostprocessItemAnalysis(String name, Configuration config) {
        super(name, config);
    }

    /**
     * Runs its body at most once per instance; the flag is set first, so a call after a failed run
     * returns at once.
     */
    private void init(){
        if(initialized) return;
        initialized = true;
        // For a configured name "news_sourcedb", the table used is "news".
        tableName = IMConfiguration.getTableName(config).replace("_sourcedb","");

        // All three service parameters are required; a missing or empty value stops init with
        // IllegalArgumentException, which extract wraps in ExtractionException.
        String baseUrl = (String)getParameter("sourcedbUrl");
        if (baseUrl == null || baseUrl.isEmpty())
            throw new IllegalArgumentException("Missing sourcedb url");

        clusterId = (String)getParameter("sourcedbCluster");
        if(clusterId==null || clusterId.isEmpty())
            throw new IllegalArgumentException("Missing cluster id");

        String credentialsValue = (String)getParameter("sourcedbCredentials");
        if (credentialsValue == null || credentialsValue.isEmpty())
            throw new IllegalArgumentException("Missing credentials");
        APICredentials credentials = APICredentials.fromString(credentialsValue);

        // A copy of the configuration carries the stripped table name to the views, leaving the
        // extractor's own configuration unchanged.
        Configuration postConfig = new Configuration(this.config);

        IMConfiguration.setTableName(postConfig,tableName);

        ActiveSourceFeedDetector ingestion = null;

        List<ExtractionViewFactory> viewFactories;

        viewFactories = new ArrayList<>();

        // Failure to load the view definition is fatal and surfaces as IllegalStateException.
        try {
                viewFactories.add(ExtractionViewFactory.loadViewDefFromResource("updateFT", "updateFT.json"));
        } catch (Exception e3) {
            throw new IllegalStateException("Could not load view definition updateFT.json", e3);
        }

        views = new ArrayList<>();
        viewInputSchema = new RowSchema();
        viewOutputSchema = new RowSchema();

        // Each view gets the tracker and its initialized extractors, and its schemas are merged,
        // so one row read and one Put serve every view.
        for (ExtractionViewFactory factory : viewFactories) {
            ExtractionView view = null;
            try {
                view = factory.instantiateView(postConfig);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            view.setTracker(tracker);
            view.initializeExtractors();
            LOG.info("-->applying view to postprocess analysis ::"+view.getName());
            views.add(view);
            viewInputSchema.addToSchema(view.getInputFields());
            viewOutputSchema.addToSchema(view.getOutputPipe().getSchema());
        }

        LOG.info("Using table "+tableName+" for fetching content");
        LOG.info("Loading "+viewInputSchema.convertToString() +" from content db");
        LOG.info("Writing "+viewOutputSchema.convertToString() +" to content db");



        try {
            collection = new ResourceColl(postConfig);
        } catch (MasterNotRunningException e) {
            e.printStackTrace();
        } catch (ZooKeeperConnectionException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            collection.useTable(tableName);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }



        collection.registerRowSchema(viewInputSchema);
        collection.registerRowSchema(viewOutputSchema);

        // Assigns the static client, so the latest init of any instance decides the endpoint and
        // credentials that every instance uses.
        activesourceapi = new SourcesServiceClient();

        try {
            activesourceapi.setRestApiRootUri(baseUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        activesourceapi.useCredentials(credentials);

    }

    @Override
    public ExtractionResult extract(ResourceVersion resourceVersion) throws ExtractionException {
        try {
            init();
        } catch (Exception e) {
            throw new ExtractionException("Could not initialize extractor",e);
        }

        UrlVersionList list = resourceVersion.getQualifierValue("candidates", "candidates");

        if(list==null || list.isEmpty()) {
            addToHadoopCounter("The list of candidates is empty", 1L);
            return new ExtractionResult(getOutputSchema());
        }

        // Failures are collected instead of ending the loop, so one bad candidate does not block
        // the others.
        List<ExtractionException> exceptionList = new ArrayList<>();

        for(UrlVersion urlVersion : list) {

            try {
                processItemPage(resourceVersion.getKey(),urlVersion);
            } catch (ExtractionException ex){
                LOG.error("exception in");
                exceptionList.add(ex);
            }
            if(tracker!=null) tracker.reportProgress();
        }

        // Pending commits are flushed once after the loop, even when some candidates failed.
        try {
            if (collection != null)
                collection.flushCommits();
        } catch(Exception e) {
            LOG.error("Could not flush", e);
            throw new ExtractionException("Could not flush commits", e);
        }

        // With 5 candidates of which 2 failed, the message reads "Count: 2 out of 5", and the
        // first failure becomes the cause.
        if(!exceptionList.isEmpty()) {
            for(ExtractionException ex : exceptionList){
                System.out.println("the exception is="+ex.toString());
            }
            throw new ExtractionException("Some of the processed items could not be processed. Count: "+exceptionList.size()+" out of "+list.size(), exceptionList.get(0));
        }

        return new ExtractionResult(getOutputSchema());
    }

    private void processItemPage(String sourceUrl, UrlVersion version) throws ExtractionException {
        try {
            // The row key is the URL with its host name reversed; if the URL is malformed, the key
            // stays as given.
            String reversedKey = version.getUrl();

            try {
                reversedKey = HostNameReverser.reverse(reversedKey);
            } catch (MalformedURLException ignored){}
            // Get row.

            Resource res = collection.getRow(reversedKey,new Version(version.getTimestamp()),viewInputSchema);

            // Set when any view reports a failure; all views still run before the flag is checked.
            boolean hadFailure = false;

            for(ExtractionView view : views) {
                try {
                    view.processRow(res);
                    if(view.isFailedInLastProcess()) {
                        System.out.println("failure in view = "+view.getName()+" --> "+view.toString());
                        hadFailure = true;
                    }
                    // flushResult is reached only when processRow returns normally, while the
                    // finally block always destroys the view's extraction result.
                    view.getOutputPipe().flushResult();
                } finally {
                    view.getOutputPipe().destroyExtractionResult();
                }
            }

            // A failure stops the item before the write, so nothing is stored and the candidate
            // remains in the service.
            if(hadFailure) {
                throw new ExtractionException("Failure inside one of the item processing views");
            }

            // Copy fields.
            Put put = res.createPut(viewOutputSchema);
            // Skips HBase's write-ahead log for this Put, giving up durability on a region server
            // crash in exchange for write speed.
            put.setWriteToWAL(false);

            collection.getTable().put(put);

            // Removal comes only after the Put has been handed to the table, so a candidate is not
            // removed when an earlier step throws.
            activesourceapi.removeContentCandidate(clusterId,tableName,version.getUrl(),version.getTimestamp(),sourceUrl);

        } catch(Exception e) {
            // Any exception, including one from a view or from the service call, is wrapped with
            // the item URL.
            throw new ExtractionException("Could not postprocess item "+version.getUrl(),e);
        }

    }

    /**
     * Declares the candidate list as the only input feature, plus the three parameters that init
     * reads.
     */
    @Override
    protected void createInputSchema() {
        addFeatureToInputSchema("candidates", "candidates", UrlVersionList.class);

        // Source storage api parameters.
        addExpectedParameter("sourcedbUrl",String.class.getName());
        addExpectedParameter("sourcedbCluster", String.class.getName());
        addExpectedParameter("sourcedbCredentials", String.class.getName());
    }

    @Override
    protected void createOutputSchema() {
        // No output to report.
    }

    @Override
    public void destroy() {
        // Releases resources in order: the base extractor, then the views, then the shared service
        // client, and finally a flush and close of the table; errors from the flush or close are
        // only logged.
        super.destroy();
        // the views' extractors send what they hold back (the indexer its last batch)
        for (ExtractionView view : views != null ? views : new ArrayList<ExtractionView>()) {
            view.destroy();
        }
        if (activesourceapi != null) {
            activesourceapi.close();
        }
        try {
            if (collection != null) {
                collection.flushCommits();
                collection.closeHTable();
            }
        } catch (Exception e) {
            LOG.error("Could not flush and close table", e);
        }
    }

    @Override
    public boolean withTimeOut() {
        return false;
    }

}
