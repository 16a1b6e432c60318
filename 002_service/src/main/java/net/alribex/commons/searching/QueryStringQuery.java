package net.alribex.commons.searching;

/**
 * A query written in the query string syntax of the engine (e.g. title:foo AND "bar baz").
 * Terms without a field name are looked up in the default field, or in the engine's default
 * field when none is given.
 */
public class QueryStringQuery extends Query {

	private String defaultField;
	private String string;

	QueryStringQuery() {
	}

	public QueryStringQuery(String string) {
		this.string = string;
	}

	/**
	 * The default field comes first, before the query string.
	 */
	public QueryStringQuery(String defaultField, String string) {
		this.defaultField = defaultField;
		this.string = string;
	}

	public String getDefaultField() {
		return defaultField;
	}

	public String getString() {
		return string;
	}

	@Override
	public String toString() {
		// With default field "title" and string "foo OR bar" this prints "title:(foo OR bar)";
		// without a default field, only the string.
		return defaultField != null ? defaultField + ":(" + string + ")" : string;
	}
}
