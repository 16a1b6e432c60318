package net.alribex.service.pipe.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.alribex.service.api.MapMappingUtil;

/**
 * An agent: the extractor class a pipe runs (loaded from jarPath when set), the parameters it
 * starts with, the column family its output goes to and the features it can output.
 */
@XmlRootElement
public class AgentInfo {

	private String name;
	private String extractorClassName;
	/**
	 * Null when the extractor class is not loaded from a separate jar.
	 */
	private String jarPath;
	private String familyName;
	/**
	 * Bound through get_defaultParameters, as a list of entries.
	 */
	private Map<String, String> defaultParameters = new LinkedHashMap<String, String>();
	private List<OutputFeatureInfo> outputFeatures = new ArrayList<OutputFeatureInfo>();

	public AgentInfo() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtractorClassName() {
		return extractorClassName;
	}

	public void setExtractorClassName(String extractorClassName) {
		this.extractorClassName = extractorClassName;
	}

	public String getJarPath() {
		return jarPath;
	}

	public void setJarPath(String jarPath) {
		this.jarPath = jarPath;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	/**
	 * Hidden from JAXB so the map is not bound twice; the entry list below carries it instead.
	 */
	@XmlTransient
	public Map<String, String> getDefaultParameters() {
		return defaultParameters;
	}

	public void setDefaultParameters(Map<String, String> defaultParameters) {
		this.defaultParameters = defaultParameters;
	}

	/**
	 * JAXB cannot bind a Map directly, so the map goes out as a list of entries under the element
	 * name defaultParameters.
	 */
	@XmlElement(name = "defaultParameters")
	private List<MapMappingUtil.Entry> get_defaultParameters() {
		return MapMappingUtil.toList(defaultParameters);
	}

	/**
	 * Replaces the whole map with the one rebuilt from the entries, so the initial empty map is
	 * discarded on unmarshal.
	 */
	private void set_defaultParameters(List<MapMappingUtil.Entry> entries) {
		this.defaultParameters = MapMappingUtil.toMap(entries);
	}

	public List<OutputFeatureInfo> getOutputFeatures() {
		return outputFeatures;
	}

	public void setOutputFeatures(List<OutputFeatureInfo> outputFeatures) {
		this.outputFeatures = outputFeatures;
	}

	@Override
	public String toString() {
		// Leaves out the parameters and output features, which can be long.
		return "AgentInfo [name=" + name + ", extractorClassName=" + extractorClassName + ", jarPath=" + jarPath
				+ ", familyName=" + familyName + "]";
	}

	/**
	 * A feature an agent can output: its name and the name of its value class.
	 */
	public static class OutputFeatureInfo {
		private String name;
		private String type;

		public OutputFeatureInfo() {
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}
}
