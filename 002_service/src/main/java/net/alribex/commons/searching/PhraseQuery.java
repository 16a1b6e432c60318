package net.alribex.commons.searching;

/**
 * Matches documents whose field contains the words of the phrase next to each other, in order.
 */
public class PhraseQuery extends Query {

	private String field;
	private String phrase;

	PhraseQuery() {
	}

	public PhraseQuery(String field, String phrase) {
		this.field = field;
		this.phrase = phrase;
	}

	public String getField() {
		return field;
	}

	public String getPhrase() {
		return phrase;
	}

	@Override
	public String toString() {
		// Prints e.g. title:"foo bar".
		return field + ":\"" + phrase + "\"";
	}
}
