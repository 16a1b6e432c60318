package net.alribex.service.sources;

import net.alribex.service.Service;

/**
 * Service to get all paths related to jars needed for the runtime 
 */
public interface SourcesRuntimeService extends Service {

	/** Base path for the runtime service and all its services */
	public static final String RUNTIME_BASE_PATH = "/runtime";
	
	/** resource path for the server jar location */
	public static final String RUNTIME_SERVER_JAR_PATH = "/{cluster}/serverJar";
	/** resource path for the platform module jar location */
	public static final String RUNTIME_PLATFORM_JAR_PATH = "/{cluster}/platformJar";

	/**
	 * get the path for the server jar to be used
	 * @param clusterId the cluster id
	 * @return the server jar path
	 */
	public String getServerJarPath(String clusterId);

	/**
	 * get the path for the platform module jar to be used
	 * @param clusterId the cluster id
	 * @return the platform module jar path
	 */
	public String getPlatformJarPath(String clusterId);

}
