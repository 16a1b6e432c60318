/*
 * Implements AgentService over HTTP under /meta/agents: the list and single-agent lookups are read
 * as typed JSON through JAXB, while both test calls fetch the reply as raw JSON text and parse it
 * with a shared Jackson mapper into an untyped Map or List. The URL under test is encoded before
 * it is added as a query parameter.
 */
package net.alribex.service.pipe;

import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.pipe.api.AgentInfo;
import net.alribex.service.pipe.api.AgentInfoList;

import org.codehaus.jackson.map.ObjectMapper;

public class AgentServiceClient extends AbstractRestJAXBClient implements
        AgentService {

    public static final String BASE_URL = "/meta/agents";

    /**
     * An empty template puts the agent list at the base path itself, and the other paths extend
     * it.
     */
    public static final String AGENTS_URL = "";
    public static final String AGENT_URL = AGENTS_URL+"/{agentName}";
    public static final String AGENT_TEST_URL = AGENT_URL+"/test";
    public static final String AGENT_TEST__WITH_SOURCE_URL = AGENT_URL+"/testWithSource";


    public static final JAXBContext JAXB_CONTEXT = USE(AgentInfo.class, AgentInfoList.class);

    @Override
    protected JAXBContext getJAXBContext() {
        return JAXB_CONTEXT;
    }

    @Override
    protected String baseUri() {
        return BASE_URL;
    }

    @Override
    public List<AgentInfo> getAgentInfoList() {
        return doGetJson(AgentInfoList.class, AGENTS_URL).getAgents();
    }

    @Override
    public AgentInfo getAgentInfo(String agentName) {
        return doGetJson(AgentInfo.class, AGENT_URL, agentName);
    }

    @Override
    public Map testAgent(String agentName, String clusterName, String collectionName, String url, Long timestamp, List<String> projectedFeatures) {
        // The target URL is encoded as a value so characters such as & or ? inside it stay part of
        // the one url parameter.
        url = urlEncodeValue(url);
        String body = doGet("application/json", String.class,
                AGENT_TEST_URL, agentName,
                query("clusterName", clusterName), query("collectionName", collectionName), query("timestamp", timestamp), query("projectedFeature", projectedFeatures),
                query("url", url));
        return deserializeByJackson(body, Map.class);
    }

    @Override
    public List<Map> testAgentWithSource(String agentName, String clusterName, String collectionName, String url, Long timestamp, Integer itemsToFetch, List<String> projectedFeatures) {
        url = urlEncodeValue(url);
        String body = doGet("application/json", String.class,
                AGENT_TEST__WITH_SOURCE_URL, agentName,
                query("clusterName", clusterName), query("collectionName", collectionName), query("timestamp", timestamp), query("itemsToFetch", itemsToFetch), query("projectedFeature", projectedFeatures),
                query("url", url));
        return deserializeByJackson(body, List.class);
    }

    /**
     * One mapper is shared by all calls; Jackson mappers can be shared across threads once
     * configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * A null body gives null; a parse failure is rethrown unchecked with the Jackson exception as
     * its cause.
     */
    private <T> T deserializeByJackson(String body, Class<T> classToBound) {
        if(body==null) {
            return null;
        }
        try {
            return mapper.readValue(body, classToBound);
        }catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
