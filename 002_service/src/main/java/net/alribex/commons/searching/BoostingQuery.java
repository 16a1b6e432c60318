package net.alribex.commons.searching;

/**
 * Returns the documents matching the positive query; those that also match the negative query
 * keep their place in the result but their score is multiplied by the negative boost (below 1
 * to demote them).
 */
public class BoostingQuery extends Query {

	private Query positive;
	private Query negative;
	private double negativeBoost;
	/**
	 * 1.0 means no extra boost, and toString then leaves the suffix out.
	 */
	private double boost = 1.0;

	BoostingQuery() {
	}

	public BoostingQuery(Query positive, Query negative, double negativeBoost) {
		this.positive = positive;
		this.negative = negative;
		this.negativeBoost = negativeBoost;
	}

	public BoostingQuery(Query positive, Query negative, double negativeBoost, double boost) {
		this(positive, negative, negativeBoost);
		this.boost = boost;
	}

	public Query getPositive() {
		return positive;
	}

	public Query getNegative() {
		return negative;
	}

	public double getNegativeBoost() {
		return negativeBoost;
	}

	public double getBoost() {
		return boost;
	}

	@Override
	public String toString() {
		// Prints e.g. "boosting(a, b^0.2)", or "boosting(a, b^0.2)^2.0" with a boost of 2.
		return "boosting(" + positive + ", " + negative + "^" + negativeBoost + ")" + (boost != 1.0 ? "^" + boost : "");
	}
}
