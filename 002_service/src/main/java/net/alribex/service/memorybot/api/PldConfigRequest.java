/*
 * Holds crawl settings (budget, delay, custom headers, cookies, robots use) for both Jackson JSON
 * and JAXB XML. JSON writes the header map directly as custom_headers. JAXB skips that field and
 * instead uses the get_customHeaders and set_customHeaders pair, which convert the map to and from
 * a list of MapMappingUtil entries.
 */
package net.alribex.service.memorybot.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.alribex.service.api.MapMappingUtil;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@XmlRootElement(name = "pldConfigRequest")
public class PldConfigRequest {
	public Integer budget;
	@JsonProperty("crawl_delay_ms")
	@XmlElement(name = "crawl_delay_ms")
	public Integer crawlDelay;
	/**
	 * Starts as an empty map, so an instance made with either short constructor has headers that
	 * compare and hash as an empty map rather than null.
	 */
	@JsonProperty("custom_headers")
	@XmlTransient
	public Map<String, String> customHeaders = new HashMap<String, String>();
	@XmlElement(name = "cookies")
	public String cookies;
	@JsonProperty("use_robots")
	@XmlElement(name = "use_robots")
	public Boolean useRobots;

	public PldConfigRequest() {
	}

	/**
	 * Sets only the crawl budget; the other settings stay unset.
	 */
	public PldConfigRequest(Integer budget) {
		this.budget = budget;
	}

	/**
	 * The header map is stored by reference, so later changes the caller makes to it show up here,
	 * and a null map stays null.
	 */
	public PldConfigRequest(Integer budget, Integer crawlDelay,
			Map<String, String> customHeaders, String cookies, Boolean useRobots) {
		super();
		this.budget = budget;
		this.crawlDelay = crawlDelay;
		this.customHeaders = customHeaders;
		this.cookies = cookies;
		this.useRobots = useRobots;
	}

	@XmlElement(name = "custom_headers")
	@JsonIgnore
	public List<MapMappingUtil.Entry> get_customHeaders() {
		return MapMappingUtil.toList(customHeaders);
	}

	/**
	 * Replaces the whole map with one built from the entries instead of merging them into the
	 * current map.
	 */
	public void set_customHeaders(List<MapMappingUtil.Entry> entries) {
		this.customHeaders = MapMappingUtil.toMap(entries);
	}

	@Override
	public int hashCode() {
		// A null field adds 0, so an all-null instance hashes to 31^5 = 28629151.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((budget == null) ? 0 : budget.hashCode());
		result = prime * result + ((cookies == null) ? 0 : cookies.hashCode());
		result = prime * result
				+ ((crawlDelay == null) ? 0 : crawlDelay.hashCode());
		result = prime * result
				+ ((customHeaders == null) ? 0 : customHeaders.hashCode());
		result = prime * result
				+ ((useRobots == null) ? 0 : useRobots.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares the exact class, so a subclass instance never equals an instance of this class.
		if (getClass() != obj.getClass())
			return false;
		PldConfigRequest other = (PldConfigRequest) obj;
		if (budget == null) {
			if (other.budget != null)
				return false;
		} else if (!budget.equals(other.budget))
			return false;
		if (cookies == null) {
			if (other.cookies != null)
				return false;
		} else if (!cookies.equals(other.cookies))
			return false;
		if (crawlDelay == null) {
			if (other.crawlDelay != null)
				return false;
		} else if (!crawlDelay.equals(other.crawlDelay))
			return false;
		if (customHeaders == null) {
			if (other.customHeaders != null)
				return false;
		} else if (!customHeaders.equals(other.customHeaders))
			return false;
		if (useRobots == null) {
			if (other.useRobots != null)
				return false;
		} else if (!useRobots.equals(other.useRobots))
			return false;
		return true;
	}
}
