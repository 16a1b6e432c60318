package net.alribex.commons.searching;

/**
 * Matches documents whose field holds exactly this term (the term is not analyzed).
 */
public class TermQuery extends Query {

	private String field;
	private String term;
	/**
	 * The two-argument and no-argument constructors leave the boost at 1.0.
	 */
	private double boost = 1.0;

	TermQuery() {
	}

	public TermQuery(String field, String term) {
		this.field = field;
		this.term = term;
	}

	public TermQuery(String field, String term, double boost) {
		this(field, term);
		this.boost = boost;
	}

	public String getField() {
		return field;
	}

	public String getTerm() {
		return term;
	}

	public double getBoost() {
		return boost;
	}

	@Override
	public String toString() {
		// The boost is shown only when it is not 1.0, e.g. "title:java^2.0"; the default prints as
		// "title:java".
		return field + ":" + term + (boost != 1.0 ? "^" + boost : "");
	}
}
