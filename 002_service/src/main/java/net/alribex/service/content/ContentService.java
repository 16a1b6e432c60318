/*
 * Declares lookups on stored web content for one URL within a cluster's collection. These include
 * the list of its stored versions, optionally with redirect locations and thinned by a time
 * resolution and a version cap. They also include the version nearest a reference timestamp, named
 * features of one version, and that version's raw bytes.
 */
package net.alribex.service.content;

import java.util.List;
import java.util.Set;

import net.alribex.service.Service;
import net.alribex.service.content.api.Feature;
import net.alribex.service.content.api.MetaInformation;

public interface ContentService extends Service {
	
	List<MetaInformation> getVersions(String clusterName, String collectionName, String url);
	
	List<MetaInformation> getVersionsIncludeRedirect(String clusterName, String collectionName, String url);
	
	List<MetaInformation> getVersions(String clusterName, String collectionName, String url, long resolution, int maxVersions);
	
	List<MetaInformation> getVersionsIncludeRedirect(String clusterName, String collectionName, String url, long resolution, int maxVersions);
	
	MetaInformation getNearestResource(String clusterName, String collectionName, String url, long referenceTimestamp);
	
	List<Feature> getFeatures(String clusterName, String collectionName, String url, long timestamp, Set<String> featureNames);
	
	byte[] getContent(String clusterName, String collectionName, String url, long timestamp);

}
