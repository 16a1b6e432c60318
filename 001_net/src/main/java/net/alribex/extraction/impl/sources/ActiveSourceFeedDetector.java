/*
 * Reads feed documents, registers each one with its entry links and its title and description at a
 * remote sources service, and also returns the title and description as features. On first use,
 * extract calls init to build the service client from three expected parameters, which
 * createInputSchema declares. Only resources whose detected MIME is in ALLOWED_TYPES are parsed,
 * and malformed XML is skipped without registering anything. destroy closes the client that init
 * created.
 */
package net.alribex.extraction.impl.sources;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.IMConfiguration;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.service.APICredentials;
import net.alribex.service.sourcedb.api.SourceRegistration;
import net.alribex.service.sources.SourcesServiceClient;

import org.apache.hadoop.conf.Configuration;
import org.xml.sax.SAXParseException;

/**
 * Extractor that detects feeds and registers them, with their items, at the
 * sources service.
 */
public class ActiveSourceFeedDetector extends Extractor {

  public static final String TITLE_FEATURE = "title";
  public static final String DESCRIPTION_FEATURE = "description";

  private String clusterId;
  private String collection;
  private SourcesServiceClient activeSourceApiClient;
  private SourceRegistrationUtils registrationUtils;
  private boolean initialized = false;

  /**
   * Compared by exact string equality, so a MIME carrying parameters, such as
   * "application/rss+xml; charset=utf-8", is not accepted.
   */
  private static final HashSet<String> ALLOWED_TYPES = new HashSet<>();

  static {
    ALLOWED_TYPES.add("application/rss+xml");
    ALLOWED_TYPES.add("application/rdf+xml");
    ALLOWED_TYPES.add("application/atom+xml");
    // generic XML types
    ALLOWED_TYPES.add("application/xml");
    ALLOWED_TYPES.add("text/xml");
  }

  public ActiveSourceFeedDetector(String name, Configuration config) {
    super(name, config);
  }

  private void init() throws URISyntaxException {
    // The flag is set before any check, so this body runs at most once per instance, even when a
    // check below throws.
    if (!initialized) {
      initialized = true;

      String baseUrl = (String) getParameter("sourcedbUrl");
      if (baseUrl == null || baseUrl.isEmpty())
        throw new IllegalArgumentException("Missing sourcedb url");

      clusterId = (String) getParameter("sourcedbCluster");
      if (clusterId == null || clusterId.isEmpty())
        throw new IllegalArgumentException("Missing cluster id");

      // get credentials
      String credentialsValue = (String) getParameter("sourcedbCredentials");
      if (credentialsValue == null || credentialsValue.isEmpty())
        throw new IllegalArgumentException("Missing credentials");

      // The credential string format is handled entirely by APICredentials.fromString.
      APICredentials credentials = APICredentials.fromString(credentialsValue);

      // Registrations are filed under the collection named by the configured table name.
      collection = IMConfiguration.getTableName(config);
      registrationUtils = new SourceRegistrationUtils();


      activeSourceApiClient = new SourcesServiceClient();
      activeSourceApiClient.setRestApiRootUri(baseUrl);
      activeSourceApiClient.useCredentials(credentials);

    }
  }

  @Override
  public ExtractionResult extract(ResourceVersion resource)
          throws ExtractionException {

    try {
      // A URISyntaxException is only logged, and processing of the resource continues after it.
      init();
    } catch (URISyntaxException ex) {
      Logger.getLogger(ActiveSourceFeedDetector.class.getName()).log(Level.SEVERE, null, ex);
    }
    ExtractionResult results = new ExtractionResult(getOutputSchema());

    // get detected mime
    String detectedMime = resource.getDetectedMime();
    if(detectedMime == null)
      return results;

    // check allowed mimes
    if(!ALLOWED_TYPES.contains(detectedMime))
      return results;

    // build syndication object
    InputStream is = null;
    SyndFeed feed = null;
    try {
      is = resource.getContentAsInputStream();
      feed = registrationUtils.buildSyndFeed(is);
    } catch (IOException e) {
      throw new ExtractionException(e);
    } catch (IllegalArgumentException e) {
      throw new ExtractionException(e);
    } catch (FeedException e) {
      //ignore invalid xml
      if(e.getCause() != null && e.getCause().getCause() != null
              && e.getCause().getCause() instanceof SAXParseException) {
        return results;
      }

      throw new ExtractionException(e);
    } finally {
      // The stream is closed on every path, including the early return above, and an error while
      // closing is dropped so it cannot hide the parse outcome.
      if(is!=null) {
        try{
          is.close();
        } catch (IOException e){/*ignore*/}
      }
    }

    // create source entry(s)
    SourceRegistration source = new SourceRegistration();
    // The registration is identified by the resource key and the version timestamp as crawl time.
    source.setUrl(resource.getKey());
    source.setCrawlTime(resource.getVersion().getTimestamp());
    List<SyndEntry> entries = feed.getEntries();
    for(SyndEntry entry:entries){
      String link = entry.getLink();
      Date publish = entry.getPublishedDate();
      // Entries without a link are skipped; the published date is passed on as the feed library
      // returns it.
      if(link!=null){
        source.addItem(link, publish);
        System.out.println("link="+link);
      }
    }

    // add features
    String title = feed.getTitle();
    String description = feed.getDescription();
    // Title and description go both into the registration and into the extraction result, each
    // only when the feed provides it.
    if(title!=null){
      source.addFeature(TITLE_FEATURE, title);
      results.addFeature(new Feature(TITLE_FEATURE, title));
    }
    if(description!=null){
      source.addFeature(DESCRIPTION_FEATURE, description);
      results.addFeature(new Feature(DESCRIPTION_FEATURE, description));
    }

    // Called once per accepted feed, after all items and features are attached, so the service
    // receives the complete registration in one request.
    activeSourceApiClient.registerSource(clusterId, collection, source);

    return results;
  }

  @Override
  protected void createInputSchema() {
    // A new RowSchema replaces any input schema already present before the two columns are added.
    inputSchema = new RowSchema();
    // {meta:detectedMime}
    addFeatureToInputSchema("meta", "detectedMime", String.class);
    // {content:content}
    addFeatureToInputSchema("content", "content", byte[].class);
    // add params to input schema
    addExpectedParameter("sourcedbUrl", String.class.getName());
    // These parameters are read lazily by init rather than at construction.
    addExpectedParameter("sourcedbCluster", String.class.getName());
    addExpectedParameter("sourcedbCredentials", String.class.getName());
  }

  @Override
  protected void createOutputSchema() {
    // add output feature
    addFeatureToOutputSchema(TITLE_FEATURE, String.class.getName());
    addFeatureToOutputSchema(DESCRIPTION_FEATURE, String.class.getName());
  }

  @Override
  public void destroy() {
    super.destroy();
    // The client exists only if init has run, so an extractor that never extracted has nothing to
    // close.
    if (activeSourceApiClient != null)
      activeSourceApiClient.close();
  }

}
