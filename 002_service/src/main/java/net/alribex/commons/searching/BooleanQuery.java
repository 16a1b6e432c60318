package net.alribex.commons.searching;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Combines sub-queries, each with its occurrence: MUST clauses all have to match, MUST_NOT
 * clauses must not match, and SHOULD clauses raise the score of the documents they match.
 */
public class BooleanQuery extends Query {

	/**
	 * Also used by BooleanFilter for its filter clauses.
	 */
	public enum Occur {
		MUST, MUST_NOT, SHOULD
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Clause {
		private Query query;
		private Occur occur;

		/**
		 * JAXB needs this no-argument constructor to create a clause when reading.
		 */
		Clause() {
		}

		public Clause(Query query, Occur occur) {
			this.query = query;
			this.occur = occur;
		}

		public Query getQuery() {
			return query;
		}

		public Occur getOccur() {
			return occur;
		}

		@Override
		public String toString() {
			// Same prefixes as the Lucene query syntax: + for MUST, - for MUST_NOT.
			return (occur == Occur.MUST ? "+" : occur == Occur.MUST_NOT ? "-" : "") + query;
		}
	}

	private List<Clause> clauses = new ArrayList<Clause>();

	public BooleanQuery() {
	}

	/**
	 * Clauses are added in argument order: query first, then otherQuery.
	 */
	public BooleanQuery(Occur occur, Query query, Occur otherOccur, Query otherQuery) {
		add(query, occur);
		add(otherQuery, otherOccur);
	}

	public void add(Query query, Occur occur) {
		clauses.add(new Clause(query, occur));
	}

	public List<Clause> getClauses() {
		return clauses;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(");
		for (Clause clause : clauses) {
			// A length above 1 means a clause already follows "(", so clauses are separated by
			// spaces and an empty query prints "()".
			if (sb.length() > 1)
				sb.append(' ');
			sb.append(clause);
		}
		return sb.append(')').toString();
	}
}
