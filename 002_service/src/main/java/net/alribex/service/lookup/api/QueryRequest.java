/*
 * Pairs a search query with its options for the lookup service. JAXB fills it through the
 * no-argument constructor and setters, and callers build it with the two-argument constructor,
 * where options may be null.
 */
package net.alribex.service.lookup.api;

import javax.xml.bind.annotation.XmlRootElement;

import net.alribex.commons.searching.Query;
import net.alribex.commons.searching.SearchOption;

/**
 * A search request: the query, and the search options (null for the defaults).
 */
@XmlRootElement
public class QueryRequest {

	private Query query;
	private SearchOption options;

	public QueryRequest() {
	}

	public QueryRequest(Query query, SearchOption options) {
		this.query = query;
		this.options = options;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query query) {
		this.query = query;
	}

	public SearchOption getOptions() {
		return options;
	}

	public void setOptions(SearchOption options) {
		this.options = options;
	}
}
