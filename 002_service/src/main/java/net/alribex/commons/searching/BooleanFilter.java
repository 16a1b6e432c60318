/*
 * Holds an ordered list of filter clauses, each a filter paired with a BooleanQuery.Occur, and
 * prints them as a parenthesised list with "+" and "-" prefixes.
 */
package net.alribex.commons.searching;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Combines filters the way BooleanQuery combines queries, with the same occurrences.
 */
public class BooleanFilter extends Filter {

	/**
	 * Field access lets JAXB read and write filter and occur directly, without setters.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class FilterClause {
		private Filter filter;
		private BooleanQuery.Occur occur;

		FilterClause() {
		}

		public FilterClause(Filter filter, BooleanQuery.Occur occur) {
			this.filter = filter;
			this.occur = occur;
		}

		public Filter getFilter() {
			return filter;
		}

		public BooleanQuery.Occur getOccur() {
			return occur;
		}

		@Override
		public String toString() {
			// SHOULD gets no prefix, so MUST f prints "+f" and SHOULD f prints "f".
			return (occur == BooleanQuery.Occur.MUST ? "+" : occur == BooleanQuery.Occur.MUST_NOT ? "-" : "") + filter;
		}
	}

	private List<FilterClause> clauses = new ArrayList<FilterClause>();

	public BooleanFilter() {
	}

	public void add(Filter filter, BooleanQuery.Occur occur) {
		clauses.add(new FilterClause(filter, occur));
	}

	/**
	 * Returns the live list, so changes to it change this filter.
	 */
	public List<FilterClause> getClauses() {
		return clauses;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(");
		for (FilterClause clause : clauses) {
			// A length above 1 means a clause already follows "(", so clauses are separated by one
			// blank: MUST a and MUST_NOT b give "(+a -b)", and no clauses give "()".
			if (sb.length() > 1)
				sb.append(' ');
			sb.append(clause);
		}
		return sb.append(')').toString();
	}
}
