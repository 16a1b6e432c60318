package net.alribex.service.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Hadoop configuration properties (of a cluster, or the settings of an index) as the services
 * return them, in the layout of a Hadoop configuration file: a list of name/value properties.
 * Callers iterate over the properties and copy them into a Configuration; a name given twice
 * keeps its last value, as in Hadoop.
 */
@XmlRootElement(name = "configuration")
public class HadoopConf implements Iterable<HadoopConf.Property> {

	/**
	 * Starts empty, so a configuration with no property iterates as empty.
	 */
	private List<Property> properties = new ArrayList<Property>();

	public HadoopConf() {
	}

	@XmlElement(name = "property")
	public List<Property> getProperties() {
		return properties;
	}

	public void setProperties(List<Property> properties) {
		this.properties = properties;
	}

	@Override
	public Iterator<Property> iterator() {
		// Iterates the raw list, so a repeated name comes out each time, unlike in toMap.
		return properties.iterator();
	}

	/**
	 * @return the value of the property, or null if there is none
	 */
	public String get(String name) {
		// Builds the whole map on each call, so every lookup makes a pass over all properties.
		return toMap().get(name);
	}

	/**
	 * @return the properties as a name to value map, in their order
	 */
	public Map<String, String> toMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Property p : properties) {
			// put replaces an earlier value but keeps the key at its first position; e.g. a=1,
			// b=2, a=3 gives {a=3, b=2}.
			map.put(p.getName(), p.getValue());
		}
		return map;
	}

	/**
	 * One configuration property.
	 */
	public static class Property {
		private String name;
		private String value;

		public Property() {
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
}
