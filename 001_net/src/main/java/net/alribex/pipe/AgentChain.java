/*
 * Turns a pipe description into an ordered chain of extraction views, one per named agent, and
 * runs that chain over HBase resources. `build` finds each agent's `AgentInfo` by name and loads
 * its extractor class, from third-party jars when a jar path is given. It then applies parameters
 * and projected features and wraps the extractor in a view that writes to a family output pipe.
 * `processResource` runs every view in turn on one resource and merges their outputs into one row
 * per version timestamp. Each row holds the URL, the timestamp and one entry per view. `Metrics`
 * is called around the whole run and around each view.
 */
package net.alribex.pipe;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.alribex.IMClassLoaderManager;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Version;
import net.alribex.service.pipe.api.AgentInfo;
import net.alribex.service.pipe.api.PipeInfo;
import net.alribex.utils.ThirdPartyUtils;
import net.alribex.views.ExtractionView;
import net.alribex.views.filters.EmptyFilter;
import net.alribex.views.outputpipe.FamilyOutputPipe;

import org.apache.hadoop.conf.Configuration;

public class AgentChain {

  /**
   * Same values as `DataAccess.TIMESTAMP_ALL` and `TIMESTAMP_LATEST`: -1 selects every version and
   * null selects the latest only.
   */
  public final static Long ALL = -1L;
  public final static Long LATEST = null;

  private final Metrics metrics;
  private final List<ExtractionView> views;
  private final List<RowSchema> schemaList;
  private final PipeOutputDataMapper mapper;

  public AgentChain(Metrics metrics, List<ExtractionView> views,
      PipeOutputDataMapper mapper) throws IllegalAccessException,
      InstantiationException, IOException, IllegalArgumentException,
      ClassNotFoundException, NoSuchMethodException, InvocationTargetException {

    this.metrics = metrics;
    this.views = views;
    this.mapper = mapper;

    // Two schemas per view, stored in view order as input fields then output schema, giving the
    // `List<RowSchema>` shape that `DataAccess.createResourceFetcher` accepts.
    this.schemaList = new ArrayList<RowSchema>(views.size() * 2);
    for (ExtractionView view : views) {
      this.schemaList.add(view.getInputFields());
      this.schemaList.add(view.getSchema());
    }
  }

  public List<RowSchema> getSchemaList() {
    return this.schemaList;
  }

  public Map<Long, Map<String, Object>> processResource(Resource resource) {
    String url = resource.getKey();
    // Keyed by version timestamp and shared by all views, so outputs of different views for the
    // same version land in one row; the `TreeMap` iterates rows in ascending timestamp order.
    Map<Long, Map<String, Object>> results = new TreeMap<Long, Map<String, Object>>();
    metrics.agentsExecutionStart();
    for (int i = 0; i < views.size(); i++) {
      ExtractionView view = views.get(i);

      metrics.agentExecutionStart();

      try {
        view.processRow(resource);
        // The pipe is flushed before its extraction result is read; the `finally` below destroys
        // that result whether the view succeeded or threw.
        view.getOutputPipe().flushResult();

        for (Map.Entry<Version, ExtractionResult> e : view.getOutputPipe()
            .getExtractionResult().entrySet()) {
          Long timestamp = e.getKey().getTimestamp();

          Map<String, Object> result = results.get(timestamp);
          // The first view that yields a given timestamp creates its row with `url` and
          // `timestamp` first; later views add their entries to the same `LinkedHashMap`, so keys
          // keep insertion order.
          if (result == null) {
            result = new LinkedHashMap<String, Object>(views.size());
            result.put("url", url);
            result.put("timestamp", timestamp);
            results.put(timestamp, result);
          }
          Map keyValue = new LinkedHashMap();
          // Walks the view schema's feature names so the output follows schema order, and skips
          // features this version lacks; each value goes through the mapper with the view name and
          // feature key.
          for (String featureName : view.getViewSchema().getFeatureNames()) {
            Feature f = e.getValue().getFeature(featureName);
            if (f != null) {
              keyValue.put(
                  f.getKey(),
                  mapper.map(view.getName(), f.getKey(),
                      f.getValue()));
            }
          }
          // Keyed by view name, so two views with the same name share one key and the later one
          // overwrites the earlier.
          result.put(view.getName(), keyValue);
        }
        metrics.agentExecutionSuccess(view.getName());
      } catch (Exception e) {
        metrics.agentExecutionFail(view.getName(), e);
      } finally {
        view.getOutputPipe().destroyExtractionResult();
      }

    }
    metrics.agentsExecutionFinish();
    return results;
  }
  
  
  /**
   * Returns only the row for the latest version's timestamp. It is null when the resource has no
   * version, and also when no view produced output for that timestamp, since `TreeMap.get` then
   * yields null.
   */
  public Map<String, Object> processOneResourceVersion(Resource resource) {
    ResourceVersion version = resource.getLatestRowVersion(ResourceVersion.class);
    return version != null ? this.processResource(resource).get(
        version.getVersion().getTimestamp()) : null;
  }

  /**
   * Loads the class with the agent's name and jar list when a jar path is set, otherwise by class
   * name alone. The class must have a public `(String, Configuration)` constructor, or
   * `getConstructor` throws `NoSuchMethodException`.
   */
  public static Extractor instantiateExtractor(Configuration conf,
      AgentInfo agentInfo) throws ClassNotFoundException, SecurityException,
      NoSuchMethodException, IllegalArgumentException, InstantiationException,
      IllegalAccessException, InvocationTargetException, IOException,
      URISyntaxException {
    Class<Extractor> extractorClass = null;

    // First, get jar files paths, if any
    if (agentInfo.getJarPath() != null) {
      List<URL> jarsURLs = ThirdPartyUtils.get3rdPartyJarFiles(
          agentInfo.getName(), agentInfo.getJarPath(), conf);
      // Second, load the extractor class with an Internet Memory ClassLoader
      extractorClass = (Class<Extractor>) IMClassLoaderManager.getInstance()
          .loadClass(agentInfo.getExtractorClassName(), agentInfo.getName(),
              jarsURLs);
    } else {
      extractorClass = (Class<Extractor>) IMClassLoaderManager.getInstance()
          .loadClass(agentInfo.getExtractorClassName());
    }
    // Third, instantiate the extractor
    Constructor<Extractor> extrConstructor = extractorClass.getConstructor(
        String.class, Configuration.class);
    Extractor extractor = extrConstructor.newInstance(agentInfo.getName(), conf);
    // Defaults are set here; `build` sets the pipe's own parameters afterwards, so for a shared
    // key the pipe value is the one set last.
    for (Map.Entry<String, String> e : agentInfo.getDefaultParameters()
        .entrySet())
      extractor.setParameter(e.getKey(), e.getValue());
    extractor.setFilter(new EmptyFilter());

    return extractor;
  }

  /**
   * Views follow the pipe's agent order. An agent name missing from `agentInfos` throws
   * `IllegalStateException` before any extractor for it is made, and any later failure is rethrown
   * unchecked with its cause.
   */
  public static AgentChain build(Configuration conf, PipeInfo pipeInfo,
      List<AgentInfo> agentInfos, PipeOutputDataMapper mapper, Metrics metrics) {

    List<ExtractionView> views = new ArrayList<ExtractionView>(pipeInfo
        .getAgents().size());

    // Instantiate each agent
    for (PipeInfo.Agent agent : pipeInfo.getAgents()) {
      AgentInfo agentInfo = null;

      // Fetch agent informations
      for (AgentInfo candidate : agentInfos) {
        // Linear search with exact name match; the first matching `AgentInfo` wins and later
        // duplicates are ignored.
        if (agent.getAgentName().equals(candidate.getName())) {
          agentInfo = candidate;
          break;
        }
      }

      if (agentInfo == null) {
        throw new IllegalStateException("Agent: " + agent.getAgentName()
            + " was not found in the given list. Abort");
      }

      try {
        Extractor extractor = instantiateExtractor(conf, agentInfo);

        // 4th, change parameters, if necessary
        for (Map.Entry<String, String> e : agent.getParameters().entrySet())
          extractor.setParameter(e.getKey(), e.getValue());

        // 5th, set the projected features
        HashMap<String, String> projectedFeatures = new HashMap<String, String>();
        // Only features both declared by the agent and listed as projected are kept, typed from
        // `AgentInfo`; a projected name the agent does not declare is dropped without error.
        for (AgentInfo.OutputFeatureInfo of : agentInfo.getOutputFeatures()) {
          if (agent.getProjectedFeatures().contains(of.getName()))
            projectedFeatures.put(of.getName(), of.getType());
        }
        extractor.setProjectedFeatures(projectedFeatures);

        // The family name is passed both to the constructor and through the `familyName` entry of
        // `initFromData`.
        FamilyOutputPipe outputPipe = new FamilyOutputPipe(
            agentInfo.getFamilyName(), conf);
        HashMap<String, String> pipeConfig = new HashMap<String, String>();
        pipeConfig.put("familyName", agentInfo.getFamilyName());
        outputPipe.initFromData(pipeConfig);

        ExtractionView extractionView = new ExtractionView(agentInfo.getName(),
            outputPipe, conf);
        extractionView.addExtractor(extractor);
        extractionView.initializeExtractors();
        views.add(extractionView);
      } catch (Exception e) {
        // The message embeds the whole `AgentInfo` through its `toString`, not only its name.
        throw new RuntimeException("Agent: " + agentInfo
            + " - Extraction view instantiation failed. Abort.", e);
      }
    }

    // The constructor declares many checked exceptions; they are rethrown unchecked so `build`
    // itself declares none.
    try {   
    	return new AgentChain(metrics, views, mapper);
    } catch (Exception e) {
      throw new RuntimeException("Agent chain instantiation failed. Abort.", e);
    }    
  }

}
