/*
 * Describes a match on any of several terms in one field, printed as field:[a, b].
 */
package net.alribex.commons.searching;

import java.util.Arrays;

/**
 * Matches documents whose field holds any of the terms.
 */
public class TermsQuery extends Query {

	private String field;
	private String[] terms;

	TermsQuery() {
	}

	/**
	 * The varargs array is stored as passed, not copied.
	 */
	public TermsQuery(String field, String... terms) {
		this.field = field;
		this.terms = terms;
	}

	public String getField() {
		return field;
	}

	public String[] getTerms() {
		return terms;
	}

	@Override
	public String toString() {
		return field + ":" + Arrays.toString(terms);
	}
}
