/*
 * Carries one cluster's connection and service details as a JAXB root element, so a JAXB context
 * can bind it. Each field has a plain getter and setter. Instances are filled either by JAXB
 * through the no-argument constructor or all at once by the full constructor. equals and hashCode
 * both cover all thirteen fields, so two instances with the same values compare equal and hash
 * alike.
 */
package net.alribex.service.cluster.api;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ClusterInfo {

	private String name;
	private String comment;
	private String hbaseMasterIp;
	/**
	 * A primitive port reads as 0 when never set, so an unset port and port 0 cannot be told
	 * apart.
	 */
	private int hbaseMasterPort;
	private String zooKeeperQuorum;
	private int zooKeeperPort;
	private String hdfsDefaultName;
	private String jobTrackerAddress;
	private String contentAccessServer;
	private String fullTextSearchServers;
	private String fullTextSearchClusterName;
	private String crawlServerName;
	/**
	 * Unlike the other two ports, this one is an Integer, so it can be null when absent.
	 */
	private Integer crawlServerPort;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getHbaseMasterIp() {
		return hbaseMasterIp;
	}

	public void setHbaseMasterIp(String hbaseMasterIp) {
		this.hbaseMasterIp = hbaseMasterIp;
	}

	public int getHbaseMasterPort() {
		return hbaseMasterPort;
	}

	public void setHbaseMasterPort(int hbaseMasterPort) {
		this.hbaseMasterPort = hbaseMasterPort;
	}

	public String getZooKeeperQuorum() {
		return zooKeeperQuorum;
	}

	public void setZooKeeperQuorum(String zooKeeperQuorum) {
		this.zooKeeperQuorum = zooKeeperQuorum;
	}

	public int getZooKeeperPort() {
		return zooKeeperPort;
	}

	public void setZooKeeperPort(int zooKeeperPort) {
		this.zooKeeperPort = zooKeeperPort;
	}

	public String getHdfsDefaultName() {
		return hdfsDefaultName;
	}

	public void setHdfsDefaultName(String hdfsDefaultName) {
		this.hdfsDefaultName = hdfsDefaultName;
	}

	public String getJobTrackerAddress() {
		return jobTrackerAddress;
	}

	public void setJobTrackerAddress(String jobTrackerAddress) {
		this.jobTrackerAddress = jobTrackerAddress;
	}

	public String getContentAccessServer() {
		return contentAccessServer;
	}

	public void setContentAccessServer(String contentAccessServer) {
		this.contentAccessServer = contentAccessServer;
	}

	public String getFullTextSearchServers() {
		return fullTextSearchServers;
	}

	public void setFullTextSearchServers(String fullTextSearchServers) {
		this.fullTextSearchServers = fullTextSearchServers;
	}

	public String getFullTextSearchClusterName() {
		return fullTextSearchClusterName;
	}

	public void setFullTextSearchClusterName(String fullTextSearchClusterName) {
		this.fullTextSearchClusterName = fullTextSearchClusterName;
	}

	public String getCrawlServerName() {
		return crawlServerName;
	}

	public void setCrawlServerName(String crawlServerName) {
		this.crawlServerName = crawlServerName;
	}

	/**
	 * May return null, and unboxing it into an int without a check throws NullPointerException.
	 */
	public Integer getCrawlServerPort() {
		return crawlServerPort;
	}

	public void setCrawlServerPort(Integer crawlServerPort) {
		this.crawlServerPort = crawlServerPort;
	}

	/**
	 * JAXB needs this no-argument constructor to create an instance before filling its fields.
	 */
	public ClusterInfo() {
	}

	/**
	 * Takes every field in declaration order. The two int ports and the trailing Integer port sit
	 * among many String arguments, so two String arguments swapped by mistake still compile.
	 */
	public ClusterInfo(String name, String comment, String hbaseMasterIp,
			int hbaseMasterPort, String zooKeeperQuorum, int zooKeeperPort,
			String hdfsDefaultName, String jobTrackerAddress,
			String contentAccessServer, String fullTextSearchServers,
			String fullTextSearchClusterName, String crawlServerName,
			Integer crawlServerPort) {
		this.name = name;
		this.comment = comment;
		this.hbaseMasterIp = hbaseMasterIp;
		this.hbaseMasterPort = hbaseMasterPort;
		this.zooKeeperQuorum = zooKeeperQuorum;
		this.zooKeeperPort = zooKeeperPort;
		this.hdfsDefaultName = hdfsDefaultName;
		this.jobTrackerAddress = jobTrackerAddress;
		this.contentAccessServer = contentAccessServer;
		this.fullTextSearchServers = fullTextSearchServers;
		this.fullTextSearchClusterName = fullTextSearchClusterName;
		this.crawlServerName = crawlServerName;
		this.crawlServerPort = crawlServerPort;
	}

	/**
	 * Folds each field in alphabetical order as result = 31 * result + h. Here h is 0 for a null
	 * field and the raw value for an int port, and int overflow simply wraps. Starting from 1, a
	 * null comment gives 31 and a null contentAccessServer then gives 961. Setters change the
	 * hash, so an instance should not be modified while it is a key in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((comment == null) ? 0 : comment.hashCode());
		result = prime
				* result
				+ ((contentAccessServer == null) ? 0 : contentAccessServer
						.hashCode());
		result = prime
				* result
				+ ((crawlServerName == null) ? 0 : crawlServerName.hashCode());
		result = prime
				* result
				+ ((crawlServerPort == null) ? 0 : crawlServerPort.hashCode());
		result = prime
				* result
				+ ((fullTextSearchClusterName == null) ? 0
						: fullTextSearchClusterName.hashCode());
		result = prime
				* result
				+ ((fullTextSearchServers == null) ? 0 : fullTextSearchServers
						.hashCode());
		result = prime * result
				+ ((hbaseMasterIp == null) ? 0 : hbaseMasterIp.hashCode());
		// hbaseMasterPort is mixed in by its own value without a null check, since an int cannot
		// be null.
		result = prime * result + hbaseMasterPort;
		result = prime * result
				+ ((hdfsDefaultName == null) ? 0 : hdfsDefaultName.hashCode());
		result = prime
				* result
				+ ((jobTrackerAddress == null) ? 0 : jobTrackerAddress
						.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + zooKeeperPort;
		result = prime * result
				+ ((zooKeeperQuorum == null) ? 0 : zooKeeperQuorum.hashCode());
		return result;
	}

	/**
	 * Compares the same thirteen fields that hashCode uses, which keeps equal objects hashing
	 * alike.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes instead of using instanceof means a subclass instance never
		// equals a plain ClusterInfo, which keeps the check symmetric.
		if (getClass() != obj.getClass())
			return false;
		ClusterInfo other = (ClusterInfo) obj;
		// Each String field is compared null-safely: two nulls match, and a null and a value never
		// do.
		if (comment == null) {
			if (other.comment != null)
				return false;
		} else if (!comment.equals(other.comment))
			return false;
		if (contentAccessServer == null) {
			if (other.contentAccessServer != null)
				return false;
		} else if (!contentAccessServer.equals(other.contentAccessServer))
			return false;
		if (crawlServerName == null) {
			if (other.crawlServerName != null)
				return false;
		} else if (!crawlServerName.equals(other.crawlServerName))
			return false;
		// Integer.equals compares values, so two separately boxed ports of equal value match,
		// while null and 0 differ.
		if (crawlServerPort == null) {
			if (other.crawlServerPort != null)
				return false;
		} else if (!crawlServerPort.equals(other.crawlServerPort))
			return false;
		if (fullTextSearchClusterName == null) {
			if (other.fullTextSearchClusterName != null)
				return false;
		} else if (!fullTextSearchClusterName
				.equals(other.fullTextSearchClusterName))
			return false;
		if (fullTextSearchServers == null) {
			if (other.fullTextSearchServers != null)
				return false;
		} else if (!fullTextSearchServers.equals(other.fullTextSearchServers))
			return false;
		if (hbaseMasterIp == null) {
			if (other.hbaseMasterIp != null)
				return false;
		} else if (!hbaseMasterIp.equals(other.hbaseMasterIp))
			return false;
		// Primitive ports compare with != directly.
		if (hbaseMasterPort != other.hbaseMasterPort)
			return false;
		if (hdfsDefaultName == null) {
			if (other.hdfsDefaultName != null)
				return false;
		} else if (!hdfsDefaultName.equals(other.hdfsDefaultName))
			return false;
		if (jobTrackerAddress == null) {
			if (other.jobTrackerAddress != null)
				return false;
		} else if (!jobTrackerAddress.equals(other.jobTrackerAddress))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (zooKeeperPort != other.zooKeeperPort)
			return false;
		if (zooKeeperQuorum == null) {
			if (other.zooKeeperQuorum != null)
				return false;
		} else if (!zooKeeperQuorum.equals(other.zooKeeperQuorum))
			return false;
		// Reached only when all thirteen fields matched.
		return true;
	}

}
