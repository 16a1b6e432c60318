/*
 * Turns an Elasticsearch search response into fetched FTDocument results. The constructor settles
 * on the response whose hits it keeps, and all later calls read that response and its cached hit
 * array. wrapNthResultByDocument fills a caller's document from hit index, which should stay below
 * getFetchedNum().
 */
package net.alribex.ftindex.impl.elastic;

import net.alribex.commons.searching.SearchOption;
import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.searching.Response;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;

/**
 * One page of search hits. An incremental scan starts with a response that holds only a scroll
 * id; its first batch of hits is fetched here, and release() frees the scroll on the cluster.
 */
public class ElasticSearchSearchResponse extends Response {

	private final Client client;
	private final SearchResponse response;
	private final SearchOption option;
	private final SearchHit[] hits;
	private final long tookMillis;

	public ElasticSearchSearchResponse(Class<? extends FTDocument> clazz, Client client,
			SearchResponse response, SearchOption option) {
		super(clazz);
		this.client = client;
		this.option = option;
		long took = response.getTookInMillis();
		// A scan can answer with a scroll id and a positive total but no hits; for example, total
		// 50 and 0 hits triggers exactly one scroll call here.
		if (option.isIncrementalScan() && response.getScrollId() != null
				&& response.getHits().getHits().length == 0 && response.getHits().getTotalHits() > 0) {
			response = client.prepareSearchScroll(response.getScrollId())
					.setScroll(ElasticSearchSearcher.SCROLL_KEEP_ALIVE).execute().actionGet();
			// The reported time covers both requests, e.g. 3 ms plus 12 ms gives 15.
			took += response.getTookInMillis();
		}
		this.response = response;
		this.hits = response.getHits().getHits();
		this.tookMillis = took;
	}

	@Override
	public long getHitNum() {
		// This is the total across all pages, whereas getFetchedNum counts only this page.
		return response.getHits().getTotalHits();
	}

	@Override
	public int getFetchedNum() {
		return hits.length;
	}

	@Override
	public long getTookMilis() {
		return tookMillis;
	}

	@Override
	public void release() {
		if (response.getScrollId() != null) {
			// actionGet blocks until the cluster answers the clear request.
			client.prepareClearScroll().addScrollId(response.getScrollId()).execute().actionGet();
		}
	}

	@Override
	protected void wrapNthResultByDocument(int index, FTDocument document) {
		SearchHit hit = hits[index];
		document.setKey(hit.getId());
		if (option.isWithScore()) {
			document.setScore(hit.getScore());
		}
		// Stored fields are applied after the source values.
		ElasticSearchGetResponse.setValues(document, hit.getSource());
		if (hit.getFields() != null) {
			for (SearchHitField field : hit.getFields().values()) {
				ElasticSearchGetResponse.setValue(document, field.getName(), field.getValue());
			}
		}
		SearchHitField parent = hit.field("_parent");
		if (parent != null) {
			document.setParent((String) parent.getValue());
		}
	}
}
