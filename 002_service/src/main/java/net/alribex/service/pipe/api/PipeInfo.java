package net.alribex.service.pipe.api;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.alribex.commons.searching.Query;
import net.alribex.service.api.MapMappingUtil;

/**
 * A pipe: a saved query over a collection of a cluster and the chain of agents run on what it
 * finds. The query runs over the contents or the sources (applicableSources); fetchNum limits the
 * results (-1: no limit) and fetchItemNum the items fetched for each source (null: no limit).
 * JAXB fills the enum sets the getters return, so they are never null.
 */
@XmlRootElement
public class PipeInfo {

	private String uuid;
	private String clusterName;
	private String collectionName;
	private Query query;
	/**
	 * Starts empty rather than null so that JAXB has a set to fill and a missing element means no
	 * sources.
	 */
	private EnumSet<DataSourceType> applicableSources = EnumSet.noneOf(DataSourceType.class);
	private EnumSet<OutputContentsType> contentsToOutput = EnumSet.noneOf(OutputContentsType.class);
	/**
	 * Boxed, so an absent value reads as null rather than 0.
	 */
	private Integer fetchNum;
	private Integer fetchItemNum;
	private List<Agent> agents = new ArrayList<Agent>();

	public PipeInfo() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query query) {
		this.query = query;
	}

	public EnumSet<DataSourceType> getApplicableSources() {
		return applicableSources;
	}

	/**
	 * Passing null here is the only way getApplicableSources can return null; the same holds for
	 * the other collection setters.
	 */
	public void setApplicableSources(EnumSet<DataSourceType> applicableSources) {
		this.applicableSources = applicableSources;
	}

	public EnumSet<OutputContentsType> getContentsToOutput() {
		return contentsToOutput;
	}

	public void setContentsToOutput(EnumSet<OutputContentsType> contentsToOutput) {
		this.contentsToOutput = contentsToOutput;
	}

	public Integer getFetchNum() {
		return fetchNum;
	}

	public void setFetchNum(Integer fetchNum) {
		this.fetchNum = fetchNum;
	}

	public Integer getFetchItemNum() {
		return fetchItemNum;
	}

	public void setFetchItemNum(Integer fetchItemNum) {
		this.fetchItemNum = fetchItemNum;
	}

	public List<Agent> getAgents() {
		return agents;
	}

	public void setAgents(List<Agent> agents) {
		this.agents = agents;
	}

	/**
	 * An agent of the chain: which agent, the parameters that override its defaults and the
	 * output features the pipe keeps.
	 */
	public static class Agent {
		private String agentName;
		/**
		 * Bound through get_parameters, as a list of entries.
		 */
		private Map<String, String> parameters = new LinkedHashMap<String, String>();
		/**
		 * Names of the agent's output features the pipe keeps; starts empty, not null.
		 */
		private List<String> projectedFeatures = new ArrayList<String>();

		public Agent() {
		}

		public String getAgentName() {
			return agentName;
		}

		public void setAgentName(String agentName) {
			this.agentName = agentName;
		}

		/**
		 * Hidden from JAXB so the map is not bound twice; the entry list below carries it.
		 */
		@XmlTransient
		public Map<String, String> getParameters() {
			return parameters;
		}

		public void setParameters(Map<String, String> parameters) {
			this.parameters = parameters;
		}

		/**
		 * JAXB cannot bind a Map, so the parameters go out as a list of entries under the element
		 * name parameters.
		 */
		@XmlElement(name = "parameters")
		private List<MapMappingUtil.Entry> get_parameters() {
			return MapMappingUtil.toList(parameters);
		}

		/**
		 * Replaces the whole map with the one rebuilt from the entries, so the initial empty map
		 * is discarded on unmarshal.
		 */
		private void set_parameters(List<MapMappingUtil.Entry> entries) {
			this.parameters = MapMappingUtil.toMap(entries);
		}

		public List<String> getProjectedFeatures() {
			return projectedFeatures;
		}

		public void setProjectedFeatures(List<String> projectedFeatures) {
			this.projectedFeatures = projectedFeatures;
		}
	}
}
