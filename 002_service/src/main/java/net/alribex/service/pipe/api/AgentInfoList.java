package net.alribex.service.pipe.api;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Serialized with root element "agents"; the list itself is the only state.
 */
@XmlRootElement(name = "agents")
public class AgentInfoList {
	private List<AgentInfo> agents;

	/**
	 * JAXB needs this constructor; agents stays null, not empty, until set.
	 */
	public AgentInfoList() {
	}

	/**
	 * Keeps the caller's list itself, not a copy.
	 */
	public AgentInfoList(List<AgentInfo> agents) {
		this.agents = agents;
	}

	public List<AgentInfo> getAgents() {
		return agents;
	}

	public void setAgents(List<AgentInfo> agents) {
		this.agents = agents;
	}
}
