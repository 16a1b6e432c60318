package net.alribex.commons.searching;

/**
 * Matches every document, all with the same score (the boost).
 */
public class MatchAllQuery extends Query {

	private double boost = 1.0;

	public MatchAllQuery() {
	}

	public MatchAllQuery(double boost) {
		this.boost = boost;
	}

	public double getBoost() {
		return boost;
	}

	@Override
	public String toString() {
		// A boost of 2 prints "*:*^2.0".
		return "*:*" + (boost != 1.0 ? "^" + boost : "");
	}
}
