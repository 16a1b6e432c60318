package net.alribex.commons.searching;

/**
 * Keeps the child documents whose parent document, of the given type, matches the query, or, when
 * no query is given, passes the filter.
 */
public class HasParentFilter extends Filter {

	private String type;
	private Query query;
	private Filter filter;

	HasParentFilter() {
	}

	public HasParentFilter(String type, Query query) {
		this.type = type;
		this.query = query;
	}

	public HasParentFilter(String type, Filter filter) {
		this.type = type;
		this.filter = filter;
	}

	public String getType() {
		return type;
	}

	public Query getQuery() {
		return query;
	}

	public Filter getFilter() {
		return filter;
	}

	@Override
	public String toString() {
		// Each constructor sets either the query or the filter and leaves the other null. When
		// both are set, only the query is printed.
		return "has_parent(" + type + ", " + (query != null ? query : filter) + ")";
	}
}
