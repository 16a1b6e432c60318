/*
 * Client side of SourcesRuntimeService: both getters do a JSON GET of a String from a path under
 * "/runtime" whose {cluster} placeholder is filled by the cluster id, through inherited helpers
 * configured by the three protected overrides.
 */
package net.alribex.service.sources;

import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;

/**
 * 
 * ServiceClient for runtime resource jars
 */
public class SourcesRuntimeServiceClient extends AbstractRestJAXBClient
	implements SourcesRuntimeService {

	/**
	 * Passes an empty class array to the inherited USE; getJAXBContext hands back this one static
	 * instance on every call.
	 */
	protected static final JAXBContext JAXB_CONTEXT = USE(new Class[] {
			});

	public SourcesRuntimeServiceClient() {
		super();
	}
	
	public SourcesRuntimeServiceClient(boolean failOnError) {
		super(failOnError);
	}

	@Override
	public String getServerJarPath(String clusterId) {
		return doGetJson(String.class, RUNTIME_SERVER_JAR_PATH, clusterId);
	}

	@Override
	public String getPlatformJarPath(String clusterId) {
		return doGetJson(String.class, RUNTIME_PLATFORM_JAR_PATH, clusterId);
	}


	@Override
	protected JAXBContext getJAXBContext() {
		return JAXB_CONTEXT;
	}

	@Override
	protected String baseUri() {
		return RUNTIME_BASE_PATH;
	}

	@Override
	protected boolean isJacksonActivated() {
		return true;
	}
	

}
