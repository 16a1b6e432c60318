/*
 * Carries one search hit as a bean: JAXB builds it through the no-argument constructor and
 * setters, while code fills it through the three-argument constructor. Equality and hashing use
 * the same three fields, so equal hits hash alike.
 */
package net.alribex.commons.searching;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One hit of a search as sent by the search services: the document key, its score and the
 * values of the fields that were fetched.
 */
@XmlRootElement
public class ResultResponse {

	private String key;
	private double score;
	/**
	 * Starts as an empty map, so a hit built without values reads as empty rather than null; the
	 * three-argument constructor stores the given map itself.
	 */
	private Map<String, Object> values = new HashMap<String, Object>();

	public ResultResponse() {
	}

	public ResultResponse(String key, double score, Map<String, Object> values) {
		this.key = key;
		this.score = score;
		this.values = values;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ResultResponse that = (ResultResponse) o;
		// Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which matches the
		// bit-based hash below.
		if (Double.compare(that.score, score) != 0) return false;
		if (key != null ? !key.equals(that.key) : that.key != null) return false;
		return values != null ? values.equals(that.values) : that.values == null;
	}

	@Override
	public int hashCode() {
		long temp = Double.doubleToLongBits(score);
		int result = key != null ? key.hashCode() : 0;
		// Folds the 64 bits of the score into an int by XOR of its high and low halves.
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (values != null ? values.hashCode() : 0);
		return result;
	}
}
