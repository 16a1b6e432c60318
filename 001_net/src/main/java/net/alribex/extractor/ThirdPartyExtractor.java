package net.alribex.extractor;

import org.apache.hadoop.conf.Configuration;
import org.xeustechnologies.jcl.JarClassLoader;
import org.xeustechnologies.jcl.context.JclContext;

/**
 * Abstract class for third party extractors.
 * 
 * Uses the jar class loader registered under the extractor name, if any, as
 * the context class loader of the current thread.
 */
public abstract class ThirdPartyExtractor extends Extractor {

  /**
   * Instantiates a new extractor.
   * 
   * @param name
   *          Name of the extractor which can be function of configuration
   * @param config
   *          the config
   */  
  public ThirdPartyExtractor(String name, Configuration config) {
    super(name, config);
    
    // Set on the constructing thread only; extractions run on executor threads do not inherit this
    // context loader.
    JarClassLoader jcl = JclContext.get(name);
    if (jcl != null) {
    	Thread.currentThread().setContextClassLoader(jcl);
    }
  }
 
}
