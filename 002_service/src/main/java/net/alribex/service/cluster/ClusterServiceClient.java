/*
 * Implements ClusterService as a REST client whose three lookups each pass a response class, a
 * path template and the template's values to the inherited doGetJson, relative to BASE_URI.
 */
package net.alribex.service.cluster;

import java.util.List;

import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.api.HadoopConf;
import net.alribex.service.api.NameList;
import net.alribex.service.cluster.api.ClusterInfo;

public class ClusterServiceClient extends AbstractRestJAXBClient implements
		ClusterService {

	public static final String BASE_URI = "/meta/clusters";
	public static final String CLUSTERS_URI = "";
	public static final String CLUSTER_URI = "/" + "{clusterName}";
	/**
	 * Extends the single-cluster template, giving "/{clusterName}/conf".
	 */
	public static final String CLUSTER_CONF_URI = CLUSTER_URI + "/conf";
	public static final String PATH_PARAM_CLUSTER_NAME = "clusterName";

	/**
	 * Lists the response types the lookups read: the name list, cluster details and configuration.
	 */
	protected static final JAXBContext JAXB_CONTEXT = USE(NameList.class,
			ClusterInfo.class, HadoopConf.class);

	@Override
	protected JAXBContext getJAXBContext() {
		return JAXB_CONTEXT;
	}

	@Override
	protected String baseUri() {
		return BASE_URI;
	}

	@Override
	public List<String> getClusteNames() {
		// The response wraps the names in a NameList, and only the list itself is returned.
		return doGetJson(NameList.class, CLUSTERS_URI).getNames();
	}

	@Override
	public ClusterInfo getClusterInfo(String clusterName) {
		return doGetJson(ClusterInfo.class, CLUSTER_URI, clusterName);
	}

	@Override
	public HadoopConf getConfiguration(String clusterName) {
		return doGetJson(HadoopConf.class, CLUSTER_CONF_URI, clusterName);
	}
}
