/*
 * Indexes two documents through FTFactory against a local Elasticsearch node, using a custom
 * document class with its own field mapping. It then searches them with a query string, a boolean
 * query and a range filter. Indexing follows a fixed order: create the index, start bulk mode, add
 * documents, send the batch, refresh, close. Only after that are the documents found.
 */
package net.alribex.ftindex.impl.elastic;

import static org.junit.Assert.assertEquals;

import eslocal.LocalES;

import net.alribex.commons.searching.BooleanQuery;
import net.alribex.commons.searching.FilteredQuery;
import net.alribex.commons.searching.QueryStringQuery;
import net.alribex.commons.searching.RangeFilter;
import net.alribex.commons.searching.TermQuery;
import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.FTFactory;
import net.alribex.ftindex.indexing.Analysis;
import net.alribex.ftindex.indexing.Indexer;
import net.alribex.ftindex.indexing.TokenFilter;
import net.alribex.ftindex.searching.Response;
import net.alribex.ftindex.searching.Searcher;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * The index name "pages" must not exist on the node when the test starts.
 */
public class ElasticSearchIndexerTest {

	/** A document with a custom analyzer (lower case, dashes removed) on its title. */
	public static class Page extends FTDocument {
		/**
		 * The title is split on whitespace, lower-cased, and has every dash removed. For example,
		 * "Al-pha" becomes "alpha". The lang field is stored as is, and timestamp is a Long.
		 */
		static final Mapping MAPPING = MAPPING(
				DATA_FIELD("title").ANALYZER(Analysis.CUSTOM("nodash", Analysis.WHITESPACE, new TokenFilter[] {
						Analysis.LOWERCASE, Analysis.PATTERN_REPLACE("dashes", "-", "") }, NO_CHAR_FILTER)),
				DATA_FIELD("lang").NOT_ANALYZED(),
				DATA_FIELD("timestamp").TYPE(Long.class));

		@Override
		public Mapping getMapping() {
			return MAPPING;
		}
	}

	@Test
	public void indexesThroughFactoryAndFindsWithSearcher() throws Exception {
		LocalES.start();
		// No default resources are loaded, so only the keys set below are used.
		Configuration conf = new Configuration(false);
		String root = "im.platform.resource.";
		conf.set(root + "ft.hosts", "127.0.0.1");
		conf.set(root + "ft.clustername", LocalES.CLUSTER);
		conf.set(root + "ft.engine", "ElasticSearch");
		conf.set(root + "ft.indexname.write", "pages");
		conf.set(root + "ft.indexname.read", "pages");
		conf.set(root + "ft.indextype", "page");
		conf.set(root + "ft.docclass", Page.class.getName());
		FTFactory factory = FTFactory.newInstance(conf, FTFactory.IndexType.resource);

		Indexer indexer = factory.createIndexer();
		assertEquals(false, indexer.indexExists());
		indexer.createIndex();
		// indexDoc only adds documents to the bulk batch; they are sent by sendBulkIndexBatch.
		indexer.initBulkIndexing();
		String[][] docs = { { "1", "Al-pha news", "en", "10" }, { "2", "Beta news", "fr", "20" } };
		for (String[] d : docs) {
			FTDocument doc = factory.createDocument();
			doc.setKey(d[0]);
			doc.setFieldValue("title", d[1]);
			doc.setFieldValue("lang", d[2]);
			// The timestamp is set as text ("10") but comes back as Long 10, because the mapping
			// types the field.
			doc.setFieldValue("timestamp", d[3]);
			indexer.indexDoc(doc);
		}
		indexer.sendBulkIndexBatch();
		indexer.refreshIndex();
		indexer.close();

		Searcher searcher = factory.createSearcher();
		// "ALPHA" matches "Al-pha news" through the lower-case and dash-removal filters.
		Response alpha = searcher.search(new QueryStringQuery("title", "ALPHA"));
		assertEquals(1, alpha.getHitNum());
		FTDocument found = alpha.iterator().next();
		assertEquals("1", found.getKey());
		assertEquals(Long.valueOf(10), found.getFieldValue("timestamp"));

		BooleanQuery news = new BooleanQuery(BooleanQuery.Occur.MUST, new QueryStringQuery("title", "news"),
				BooleanQuery.Occur.MUST_NOT, new TermQuery("lang", "en"));
		// Both titles contain "news". The clause excluding lang "en" drops document 1, and the
		// range from 15 with no upper bound keeps 20 and drops 10, leaving document 2.
		Response beta = searcher.search(new FilteredQuery(news, new RangeFilter<Long>("timestamp", 15L, null)));
		assertEquals(1, beta.getHitNum());
		assertEquals("2", beta.getDocument(0).getKey());
		searcher.close();
	}
}
