package net.alribex.commons.searching;

import java.util.Arrays;

/**
 * Keeps the documents whose field holds any of the terms.
 */
public class TermsFilter extends Filter {

	private String field;
	private String[] terms;

	TermsFilter() {
	}

	public TermsFilter(String field, String... terms) {
		this.field = field;
		// The varargs array is kept, not copied, so later changes to it show here.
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
		// Terms print in brackets, e.g. "tag:[a, b]"; a null array prints as "tag:null".
		return field + ":" + Arrays.toString(terms);
	}
}
