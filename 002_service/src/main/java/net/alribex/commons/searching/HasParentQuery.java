package net.alribex.commons.searching;

/**
 * Matches the child documents whose parent document, of the given type, matches the query.
 */
public class HasParentQuery extends Query {

	private String type;
	private Query query;

	HasParentQuery() {
	}

	public HasParentQuery(String type, Query query) {
		this.type = type;
		this.query = query;
	}

	public String getType() {
		return type;
	}

	public Query getQuery() {
		return query;
	}

	@Override
	public String toString() {
		// Prints e.g. "has_parent(blog, title:foo)".
		return "has_parent(" + type + ", " + query + ")";
	}
}
