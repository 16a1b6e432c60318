package net.alribex.commons.searching;

/**
 * Uses a query as a filter: keeps the documents the query matches, without scoring them.
 */
public class QueryFilter extends Filter {

	private Query query;

	QueryFilter() {
	}

	public QueryFilter(Query query) {
		this.query = query;
	}

	public Query getQuery() {
		return query;
	}

	@Override
	public String toString() {
		// Prints e.g. "query(title:foo)".
		return "query(" + query + ")";
	}
}
