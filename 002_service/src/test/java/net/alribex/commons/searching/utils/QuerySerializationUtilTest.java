/*
 * Builds a filtered query tree that mixes many kinds of query and filter, writes it to wrapped
 * JSON and reads it back. It then checks that the text form, the re-serialized JSON and a typed
 * range bound all survive the round trip.
 */
package net.alribex.commons.searching.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import net.alribex.commons.searching.BooleanFilter;
import net.alribex.commons.searching.BooleanQuery;
import net.alribex.commons.searching.CustomScoreQuery;
import net.alribex.commons.searching.FilteredQuery;
import net.alribex.commons.searching.PrefixQuery;
import net.alribex.commons.searching.Query;
import net.alribex.commons.searching.QueryStringQuery;
import net.alribex.commons.searching.RangeFilter;
import net.alribex.commons.searching.RangeQuery;
import net.alribex.commons.searching.TermFilter;
import net.alribex.commons.searching.TermQuery;
import net.alribex.commons.searching.TermsQuery;

import org.junit.Test;

public class QuerySerializationUtilTest {

	@Test
	public void queryTreeSurvivesWrappedJsonRoundTrip() {
		BooleanQuery bool = new BooleanQuery(BooleanQuery.Occur.MUST, new QueryStringQuery("title", "alpha beta"),
				BooleanQuery.Occur.MUST_NOT, new TermQuery("lang", "fr", 2.0));
		// Long bounds; the last assertion checks that 10 comes back as a Long, not as another
		// numeric type that JSON parsing could give.
		bool.add(new RangeQuery<Long>("timestamp", 10L, false, 20L, true), BooleanQuery.Occur.SHOULD);
		bool.add(new PrefixQuery("url", "http://a."), BooleanQuery.Occur.SHOULD);
		bool.add(new CustomScoreQuery(new TermsQuery("tag", "a", "b"), "_score * w", null,
				Collections.singletonMap("w", 0.5)), BooleanQuery.Occur.SHOULD);
		BooleanFilter filter = new BooleanFilter();
		filter.add(new TermFilter("type", "page"), BooleanQuery.Occur.MUST);
		filter.add(new RangeFilter<String>("day", "2013-01-01", null), BooleanQuery.Occur.SHOULD);
		Query query = new FilteredQuery(bool, filter);

		String json = QuerySerializationUtil.toWrappedJSON(query);
		assertTrue(json, json.startsWith("{\"query\":"));
		Query back = QuerySerializationUtil.fromWrappedJson(json);
		assertEquals(query.toString(), back.toString());
		// Serializing the read-back tree must give the same string, so field order and defaults
		// stay stable across a round trip.
		assertEquals(json, QuerySerializationUtil.toWrappedJSON(back));
		// Clause index 2 is the RangeQuery: the two constructor clauses come first, then the first
		// add.
		RangeQuery<?> range = (RangeQuery<?>) ((BooleanQuery) ((FilteredQuery) back).getQuery()).getClauses().get(2).getQuery();
		assertEquals(Long.valueOf(10L), range.getFrom());
	}
}
