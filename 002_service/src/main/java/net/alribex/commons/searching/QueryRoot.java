package net.alribex.commons.searching;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wraps a query so that it is written as {"query": {...}}.
 */
@XmlRootElement
public class QueryRoot extends Query {

	private Query query;

	QueryRoot() {
	}

	public QueryRoot(Query query) {
		this.query = query;
	}

	public Query getQuery() {
		return query;
	}

	@Override
	public String toString() {
		// String.valueOf prints "null" for an empty root instead of throwing.
		return String.valueOf(query);
	}
}
