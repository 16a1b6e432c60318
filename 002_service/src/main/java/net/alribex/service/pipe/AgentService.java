/*
 * Declares agent lookups and two test calls of a named agent against a URL in a cluster
 * collection, one returning a single map and one a list of maps limited by an item count.
 */
package net.alribex.service.pipe;

import java.util.List;
import java.util.Map;

import net.alribex.service.Service;
import net.alribex.service.pipe.api.AgentInfo;

public interface AgentService extends Service {
    public List<AgentInfo> getAgentInfoList();
    public AgentInfo getAgentInfo(String agentName);

    public Map testAgent(String agentName, String clusterName, String collectionName, String url, Long timestamp, List<String> projectedFeatures);
    public List<Map> testAgentWithSource(String agentName, String clusterName, String collectionName, String url, Long timestamp, Integer itemsToFetch, List<String> projectedFeatures);

}
