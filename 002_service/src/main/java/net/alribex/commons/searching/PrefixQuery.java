package net.alribex.commons.searching;

/**
 * Matches documents whose field holds a term starting with the prefix.
 */
public class PrefixQuery extends Query {

	private String field;
	private String prefix;

	PrefixQuery() {
	}

	public PrefixQuery(String field, String prefix) {
		this.field = field;
		this.prefix = prefix;
	}

	public String getField() {
		return field;
	}

	public String getPrefix() {
		return prefix;
	}

	@Override
	public String toString() {
		// The prefix is followed by "*", e.g. "name:ab*".
		return field + ":" + prefix + "*";
	}
}
