package net.alribex.wrappers.structure;

/**
 * A feature annotated on a sample page: its name, the XPath of the annotated element and the
 * type of its value (null when not given).
 */
public class Annotation {

	private String feature;
	private String xPath;
	private String type;

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public String getXPath() {
		return xPath;
	}

	public void setXPath(String xPath) {
		this.xPath = xPath;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Hash and equals use the same three fields, nulls included. An annotation changed while it is
	 * in a HashSet stays under its old hash.
	 */
	@Override
	public int hashCode() {
		int hash = 5;
		hash = 41 * hash + (feature != null ? feature.hashCode() : 0);
		hash = 41 * hash + (xPath != null ? xPath.hashCode() : 0);
		hash = 41 * hash + (type != null ? type.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		// The exact class must match, so an instance of a subclass is never equal to an
		// Annotation.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Annotation other = (Annotation) obj;
		return same(feature, other.feature) && same(xPath, other.xPath) && same(type, other.type);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		// The type part is left out when type is null.
		return feature + "=" + xPath + (type != null ? " (" + type + ")" : "");
	}
}
