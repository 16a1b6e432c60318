package net.alribex.commons.searching;

/**
 * Keeps the documents whose field holds exactly this term.
 */
public class TermFilter extends Filter {

	private String field;
	private String term;

	/**
	 * No-argument constructor for the serializer; field and term stay null until filled.
	 */
	TermFilter() {
	}

	public TermFilter(String field, String term) {
		this.field = field;
		this.term = term;
	}

	public String getField() {
		return field;
	}

	public String getTerm() {
		return term;
	}

	@Override
	public String toString() {
		// A null field or term prints as "null", e.g. "title:null".
		return field + ":" + term;
	}
}
