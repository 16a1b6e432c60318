package net.alribex.commons.searching;

/**
 * Runs the query only on the documents the filter keeps.
 */
public class FilteredQuery extends Query {

	private Query query;
	private Filter filter;

	FilteredQuery() {
	}

	public FilteredQuery(Query query, Filter filter) {
		this.query = query;
		this.filter = filter;
	}

	public Query getQuery() {
		return query;
	}

	public Filter getFilter() {
		return filter;
	}

	@Override
	public String toString() {
		// Prints e.g. "filtered(title:foo, tag:a*)".
		return "filtered(" + query + ", " + filter + ")";
	}
}
