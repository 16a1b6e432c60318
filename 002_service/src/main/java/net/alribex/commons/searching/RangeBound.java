package net.alribex.commons.searching;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * How a bound of RangeQuery and RangeFilter is written, e.g. {"long":10}: the element name keeps
 * the Java type of the bound, which an untyped value would lose in JSON. Bounds of other types
 * are written as strings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
class RangeBound {
	@XmlElement(name = "string")
	private String stringValue;
	@XmlElement(name = "int")
	private Integer intValue;
	@XmlElement(name = "long")
	private Long longValue;
	@XmlElement(name = "float")
	private Float floatValue;
	@XmlElement(name = "double")
	private Double doubleValue;

	public static class Adapter extends XmlAdapter<RangeBound, Object> {

		@Override
		public RangeBound marshal(Object value) {
			if (value == null)
				return null;
			RangeBound bound = new RangeBound();
			// Exactly one element is set. Any other type, such as Short or Date, is written
			// through toString and read back as a String, so its type is lost.
			if (value instanceof Integer)
				bound.intValue = (Integer) value;
			else if (value instanceof Long)
				bound.longValue = (Long) value;
			else if (value instanceof Float)
				bound.floatValue = (Float) value;
			else if (value instanceof Double)
				bound.doubleValue = (Double) value;
			else
				bound.stringValue = value.toString();
			return bound;
		}

		@Override
		public Object unmarshal(RangeBound bound) {
			if (bound == null)
				return null;
			// If several elements are set, the first non-null one wins, in the order int, long,
			// float, double, string. A bound with none set gives null.
			if (bound.intValue != null)
				return bound.intValue;
			if (bound.longValue != null)
				return bound.longValue;
			if (bound.floatValue != null)
				return bound.floatValue;
			if (bound.doubleValue != null)
				return bound.doubleValue;
			return bound.stringValue;
		}
	}
}
