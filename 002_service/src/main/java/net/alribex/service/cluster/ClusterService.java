package net.alribex.service.cluster;

import java.util.List;

import net.alribex.service.Service;
import net.alribex.service.api.HadoopConf;
import net.alribex.service.cluster.api.ClusterInfo;

/**
 * Read-only access to the clusters known to the clustering service.
 */
public interface ClusterService extends Service {

	/**
	 * Retrieves all the cluster names (clusterName) known by the clustering
	 * service.
	 */
	public List<String> getClusteNames();

	/**
	 * Retrieves the information attached to a cluster (clusterName).
	 */
	public ClusterInfo getClusterInfo(String clusterName);

	/**
	 * Retrieves the hadoop configuration of a given cluster (clusterName).
	 */
	public HadoopConf getConfiguration(String clusterName);

}
