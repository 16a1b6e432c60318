package net.alribex.commons.searching;

/**
 * Keeps the documents whose field holds a term starting with the prefix.
 */
public class PrefixFilter extends Filter {

	private String field;
	private String prefix;

	PrefixFilter() {
	}

	public PrefixFilter(String field, String prefix) {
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
		// Same text as PrefixQuery, e.g. "name:ab*".
		return field + ":" + prefix + "*";
	}
}
