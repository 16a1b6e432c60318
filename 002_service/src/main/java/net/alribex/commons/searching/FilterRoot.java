package net.alribex.commons.searching;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wraps a filter so that it is written as {"filter": {...}}.
 */
@XmlRootElement
public class FilterRoot extends Filter {

	private Filter filter;

	FilterRoot() {
	}

	public FilterRoot(Filter filter) {
		this.filter = filter;
	}

	public Filter getFilter() {
		return filter;
	}

	@Override
	public String toString() {
		// String.valueOf prints "null" for a missing filter instead of throwing.
		return String.valueOf(filter);
	}
}
