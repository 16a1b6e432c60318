/*
 * Holds platform-wide settings and helpers around Hadoop Configuration objects. A static
 * initializer reads the build id and version from /META-INF/implatform.properties on the classpath
 * once, and validateBuildId later compares a job configuration against that build. Other helpers
 * store the table name, view names and encoded extraction view factories under fixed keys of a
 * Configuration. They also build HBase or per-cluster configurations, report which jars the
 * platform and url-util classes were loaded from, and validate collection names.
 */
package net.alribex;

import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import net.alribex.hbase.NotFoundException;
import net.alribex.service.api.HadoopConf;
import net.alribex.service.cluster.ClusterService;
import net.alribex.utils.url.Library;
import net.alribex.views.ExtractionViewFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.io.hfile.Compression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IMConfiguration {

	private final static Logger LOG = LoggerFactory.getLogger(IMConfiguration.class);
	
	private static final String platformBuild;
	private static final String platformVersion;
	
	public static final String TABLE_NAME_REF = "tableName";
	public static final String VIEWS_REF = "mapred.views";
	
	public static final Pattern COLLECTION_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9\\-]+");
	public static final String SOURCE_DB_SUFFIX = "_sourcedb";
	
	static {
        Properties props = new Properties();
        try {
	        // The class cannot initialize without this resource: a read failure or a missing build
	        // property aborts class loading with a RuntimeException.
	        props.load(IMConfiguration.class.getResourceAsStream("/META-INF/implatform.properties"));
        } catch (IOException e) {
        	throw new RuntimeException("Could not load properties file");
        }
        
        platformBuild = props.getProperty("implatform.build");
        if (platformBuild == null) {
        	throw new RuntimeException("Could not load build id");
        }
        if ("${buildNumber}".equals(platformBuild)) {
        }
        
        platformVersion = props.getProperty("implatform.version");
	}
	
	public static void logPlatformInformation() {
		LOG.info("Version: " + platformVersion);
		LOG.info("Build: " + platformBuild);
		LOG.info("Platform JAR path: " + getPlatformJar());
		LOG.info("url-util JAR path: " + getUrlLibJar());
	}

	public static void printPlatformInformation() {
		System.out.println("Version: " + platformVersion);
		System.out.println("Build: " + platformBuild);
		System.out.println("Platform JAR path: " + getPlatformJar());
		System.out.println("url-util JAR path: " + getUrlLibJar());
	}
	
	public static void setTableName(Configuration configuration, String tableName) {
		configuration.set(TABLE_NAME_REF,tableName);
	}
	
	public static String getTableName(Configuration configuration) {
		return configuration.get(TABLE_NAME_REF);
	}
	
	/**
	 * Configuration.setStrings joins the names with commas, so getViewNames splits them back on
	 * commas.
	 */
	public static void setViews(Configuration configuration, String... views) {
		configuration.setStrings(VIEWS_REF,views);
	}

	public static void setViews(Configuration configuration, List<String> views) {
		configuration.setStrings(VIEWS_REF,views.toArray(new String[0])); 
	}

	/**
	 * Returns an empty list rather than null when no views were set; for example, a stored value
	 * "a,b" yields [a, b].
	 */
	public static List<String> getViewNames(Configuration configuration) {
		String[] strings = configuration.getStrings(VIEWS_REF, null);
		if (strings == null) {
			strings = new String[0];
		}
		List<String> ret = new ArrayList<String>();
		for (String str : strings) {
			ret.add(str);
		}
		return ret;
	}

	/**
	 * Reads the string that setExtractionViewFactory stored under the same derived key and decodes
	 * it into a new factory named viewName; an absent key raises NotFoundException.
	 */
	public static ExtractionViewFactory getExtractionViewFactory (Configuration config, String table, String viewName) 
					throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException {
		String key = getExtractionViewFactoryKey(table,viewName);
		String encodedView = config.get(key,null);
		if (encodedView == null) {
			throw new NotFoundException("Could not load view from configuration");
		}
		ExtractionViewFactory view = new ExtractionViewFactory(viewName);
		view.decode(encodedView);
		return view;
	}

	public static void setExtractionViewFactory(Configuration config, String tableName, String viewName,ExtractionViewFactory factory) throws IOException {
		String key = getExtractionViewFactoryKey(tableName,viewName);
		config.set(key, factory.encode());
	}

	/**
	 * For table "docs" and view "v1" the key is "im.processing.views.docs.v1".
	 */
	private static String getExtractionViewFactoryKey(String table, String viewName) {
		return "im.processing.views." + table + "." + viewName;
	}

 	
	/**
	 * A null argument gives a fresh Configuration with Hadoop's default resources; otherwise the
	 * caller's configuration is copied, so the HBase settings added by create do not alter it.
	 */
	private static Configuration getConf(Configuration config) {
        Configuration configuration;
	    if (config == null) {
	    	configuration = new Configuration();
	    }
	    else {
	    	configuration = new Configuration(config);
	    }
	    return configuration;
    }

	public static Compression.Algorithm getDefaultHFileCompressionAlgorithm() {
		return Compression.Algorithm.SNAPPY;
	}

	public static Configuration create() {
	    return HBaseConfiguration.create(getConf(null));
    }
	
    public static Configuration create(Configuration configuration) {
	    return HBaseConfiguration.create(getConf(configuration));
    }
    
    /**
     * Starts from a Configuration with no default resources and copies every entry the cluster
     * service returns for the id. The id "Development" also gets a fixed single-namenode HA
     * nameservice. Every cluster gets the legacy block reader flag, which overrides any value from
     * the service.
     */
    public static Configuration create(ClusterService service, String clusterId) {
    	HadoopConf clusterConfig = service.getConfiguration(clusterId);
    	Configuration conf = new Configuration(false);
    	for (Map.Entry<String, String> entry : clusterConfig.toMap().entrySet()) {
			conf.set(entry.getKey(), entry.getValue());
		}
    	if ("Development".equals(clusterId)) {
    		conf.set("fs.defaultFS", "hdfs://devcluster");
    		conf.set("dfs.nameservices", "devcluster");
        	conf.set("dfs.ha.namenodes.devcluster", "nn1");
        	conf.set("dfs.namenode.rpc-address.devcluster.nn1", "namenode1.devcluster.example:9300");
        	conf.set("dfs.client.failover.proxy.provider.devcluster", "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");
        	conf.set("dfs.ha.automatic-failover.enabled", "false");
    	}
    	conf.setBoolean("dfs.client.use.legacy.blockreader",true);
    	return conf; 
    }
    
    public static String getPlatformBuild() {
    	return platformBuild;
    }
    
    /**
     * Any failure, such as a class with no code source, is logged and yields null, so
     * logPlatformInformation prints null instead of failing.
     */
    public static URL getPlatformJar() {
    	try {
			ProtectionDomain domain = IMConfiguration.class.getProtectionDomain();
			CodeSource codeSource = domain.getCodeSource();
			return codeSource.getLocation();
		} catch (Throwable e) {
			LOG.error("Could not get platform jar path", e);
		}
    	return null;
    }

    /**
     * Same lookup as getPlatformJar, applied to the jar that holds Library.
     */
    public static URL getUrlLibJar() {
    	try {
			ProtectionDomain domain = Library.class.getProtectionDomain();
			CodeSource codeSource = domain.getCodeSource();
			return codeSource.getLocation();
		} catch (Throwable e) {
			LOG.error("Could not get platform jar path", e);
		}
    	return null;
    }

    /**
     * The configuration must carry net.alribex.platform.build equal to the build read at class
     * load; a missing key reads as null and also throws.
     */
    public static void validateBuildId(Configuration config) {
    	String confBuildId = config.get("net.alribex.platform.build");
    	if (!getPlatformBuild().equals(confBuildId)) {
    		throw new RuntimeException("Build id in configuration file - " + confBuildId + " did not match this build " + getPlatformBuild());
    	}
    }
    
    /**
     * A name must be one or more letters, digits or hyphens, so "web-crawl1" passes and an empty
     * string fails; the reserved name and the source-db suffix are refused as well.
     */
    public static boolean validateCollectionName(String collectionName) {
    	if (! COLLECTION_NAME_PATTERN.matcher(collectionName).matches()) {
    		return false;
    	}
    	if (collectionName.equals("collection_schema")) {
    		return false;
    	}
    	if (collectionName.endsWith(SOURCE_DB_SUFFIX)) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Writes the same version, build and jar information both to the log and to standard output.
     */
    public static void main(String[] args) {
    	logPlatformInformation();
    	printPlatformInformation();
	}
}
