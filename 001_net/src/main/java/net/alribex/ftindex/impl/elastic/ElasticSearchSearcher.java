/*
 * Runs searches and single-document fetches against an Elasticsearch index over a transport
 * client. initSearcher must run before any other call, because it creates the client that get, the
 * search overloads and close all use. Every search overload passes into the three-argument
 * processQuery, which translates the query and filter and sets paging, scroll mode, sorting and
 * returned fields. It then blocks on the request and wraps the reply together with the client and
 * options.
 */
package net.alribex.ftindex.impl.elastic;

import java.io.IOException;
import java.util.List;

import net.alribex.commons.searching.Filter;
import net.alribex.commons.searching.Query;
import net.alribex.commons.searching.QueryStringQuery;
import net.alribex.commons.searching.SearchOption;
import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.searching.Response;
import net.alribex.ftindex.searching.Searcher;

import org.elasticsearch.action.get.GetRequestBuilder;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ElasticSearchSearcher extends Searcher {

	/**
	 * 240000 milliseconds, four minutes, is how long scroll contexts opened by incremental scans
	 * stay alive.
	 */
	public static final TimeValue SCROLL_KEEP_ALIVE = new TimeValue(240000);
	/**
	 * Stays null until initSearcher assigns it.
	 */
	private Client client;
	

	public ElasticSearchSearcher(String[] hosts, String clusterName,
			String indexName, String indexType, Class<? extends FTDocument> documentClass) {
		super(hosts, clusterName, indexName, indexType, documentClass);
	}

	@Override
	public void initSearcher() {
		client = ElasticSearchUtil.prepareElasticTransportClient(hosts, clusterName);

	}

	@Override
	public void close() throws IOException {
		client.close();
	}

	@Override
	public Query createQueryFromText(String textQuery) {
		return new QueryStringQuery(textQuery);
	}

	@Override
	public ElasticSearchGetResponse get(String id, String... fields) {
		// Looks the id up in indexName only, with no type set; when fields is null the request
		// keeps its default field selection.
		GetRequestBuilder builder = client.prepareGet();
		builder.setIndex(indexName);
		builder.setId(id);
		if (fields != null)
			builder.setFields(fields);
		GetResponse rsp = builder.execute().actionGet();
		ElasticSearchGetResponse response = new ElasticSearchGetResponse(
				documentClass, rsp);
		return response;
	}
	
	/**
	 * A null query or filter skips that part; the filter is set as a post filter, so it narrows
	 * the hits after the query matches.
	 */
	protected ElasticSearchSearchResponse processQuery(Query query,Filter filter, SearchOption option) {
		SearchRequestBuilder builder = client.prepareSearch(indexName).setTypes(indexType);
		
		if (query != null){ 
			QueryBuilder qb = ElasticSearchUtil.translateQuery(query);
			builder.setQuery(qb);
		}
		
		if (filter != null){
			FilterBuilder fb = ElasticSearchUtil.translateFilter(filter);
			builder.setPostFilter(fb);
		}
		
		builder.setSize(option.getRowsToFetch());
		// The offset is the page times the page size, so page 2 with 10 rows starts at hit 20.
		builder.setFrom(option.getPageToFetch() * option.getRowsToFetch());
		if (option.isIncrementalScan()) {
			builder.setScroll(SCROLL_KEEP_ALIVE);
			// Incremental scans open a scroll and use SCAN unless more accuracy is requested.
			builder.setSearchType(option.isMoreAccurate() ? SearchType.DFS_QUERY_THEN_FETCH
					: SearchType.SCAN);
		} else
			builder.setSearchType(SearchType.DFS_QUERY_THEN_FETCH);
		
		List<SearchOption.SortOption> sorts = option.getSorts();
        for (SearchOption.SortOption sortOption : sorts) {
            SortOrder order = SortOrder.DESC;
            // The match is exact and case-sensitive, so any value other than "ASC" sorts
            // descending.
            if (sortOption.getSortOrder().equals("ASC")) {
                order = SortOrder.ASC;
            }
            builder.addSort(sortOption.getSortField(), order);
        }
		// This is a reference comparison with ALL_FIELD, and field names that the mapping lacks or
		// does not store are left out silently.
		if (option.getFields()!=SearchOption.ALL_FIELD){
			for (String field : option.getFields()) {
				FTDocument.DataField dataField=mapping.getDataField(field);
				if (dataField!=null && dataField.store())
					builder.addField(field);
			}
		}
		SearchResponse rsp = builder.execute().actionGet();
		// The client and options go along with the reply.
		ElasticSearchSearchResponse response = new ElasticSearchSearchResponse(
				documentClass, client, rsp, option);
		return response;
	}
	
	@Override
	public ElasticSearchSearchResponse processQuery(Query query, SearchOption option) {
		return processQuery(query,null, option);
	}

	@Override
	public Response search(Query query, SearchOption option) {
		return processQuery(query, option);
	}

	public Response search(Filter filter, SearchOption option) {
		return processQuery(null,filter, option);
	}

	public Response search(Query query, Filter filter, SearchOption option) {
		return processQuery(query,filter, option);
	}

}
