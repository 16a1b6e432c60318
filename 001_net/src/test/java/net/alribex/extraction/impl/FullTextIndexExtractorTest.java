/*
 * Runs four views by hand, in the order ViewsMapper would, over three rows held in memory. It uses
 * a local Elasticsearch node configured through the im.platform.resource.ft.* keys. The first pair
 * of views writes plain text and indexes it; the second pair writes a title and pushes just that
 * field into the indexed documents. Between the two stages, and at the end, searches check what
 * became visible. The index and the searcher share one FTFactory, and the index must be refreshed
 * before each round of searches.
 */
package net.alribex.extraction.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.alribex.commons.searching.QueryStringQuery;
import net.alribex.ftindex.FTFactory;
import net.alribex.ftindex.impl.StandardResourceDocument;
import eslocal.LocalES;
import net.alribex.ftindex.indexing.Indexer;
import net.alribex.ftindex.searching.Response;
import net.alribex.ftindex.searching.Searcher;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.views.ExtractionView;
import net.alribex.views.ExtractionViewFactory;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * Views index resources in Elasticsearch (FullTextIndexExtractor), update a field of
 * them (UpdateFullTextIndexExtractor), and a Searcher finds them.
 */
public class FullTextIndexExtractorTest {

	/**
	 * Creates a row with a single version at timestamp 1000, status 200, and the same MIME type
	 * both declared and detected. The content is stored as UTF-8 bytes.
	 */
	private static Resource resource(String key, String mime, String content) throws Exception {
		Resource res = new Resource();
		res.setKey(key);
		ResourceVersion version = res.createRowVersion(1000L);
		version.setStatusCode("200");
		version.setMime(mime);
		version.setDetectedMime(mime);
		version.setContent(content.getBytes("UTF-8"));
		return res;
	}

	/**
	 * Decodes a view definition from JSON and instantiates it with the configuration, which is how
	 * the indexing extractor finds the full-text settings.
	 */
	private static ExtractionView view(String json, Configuration conf) throws Exception {
		ExtractionViewFactory factory = new ExtractionViewFactory("view");
		factory.decode(json);
		return factory.instantiateView(conf);
	}

	@Test
	public void viewsIndexAndUpdateResourcesThatASearcherFinds() throws Exception {
		// The node is started before the settings below point at it by host and cluster name.
		LocalES.start();
		Configuration conf = new Configuration();
		// Every full-text key is read under this prefix, which matches
		// FTFactory.IndexType.resource.
		String root = "im.platform.resource.";
		conf.set(root + "ft.hosts", "127.0.0.1");
		conf.set(root + "ft.clustername", LocalES.CLUSTER);
		conf.set(root + "ft.engine", "ElasticSearch");
		conf.set(root + "ft.indexname.write", "resources");
		conf.set(root + "ft.indexname.read", "resources");
		conf.set(root + "ft.indextype", "resource");
		conf.set(root + "ft.docclass", StandardResourceDocument.class.getName());
		// The same factory later creates the searcher, so writes and reads go to the same
		// "resources" index.
		FTFactory factory = FTFactory.newInstance(conf, FTFactory.IndexType.resource);
		Indexer admin = factory.createIndexer();
		admin.createIndex();

		// as ViewsMapper runs the views of a load: each view on each row, its results flushed into
		// the row, then destroy (which sends the last bulk batch of the indexer)
		String all = "{\"name\":\"all\",\"className\":\"none\",\"components\":[]}";
		// Writes textContent into the "baseline" family. The filter named "all" has no components,
		// so every row passes.
		ExtractionView text = view("{\"name\":\"text\",\"extractorFactories\":[{\"name\":\"plain\",\"className\":"
				+ "\"net.alribex.extraction.impl.PlainTextExtractor\",\"rank\":1,\"filterFactory\":" + all
				+ ",\"projectedFields\":[{\"fieldName\":\"textContent\",\"fieldClass\":\"java.lang.String\"}]}],"
				+ "\"outputPipeFactory\":{\"name\":\"baseline\",\"className\":\"net.alribex.views.outputpipe.FamilyOutputPipe\"}}", conf);
		// Writes a Long "indexed" column for each row it sends to the index.
		ExtractionView index = view("{\"name\":\"index\",\"extractorFactories\":[{\"name\":\"ft\",\"className\":"
				+ "\"net.alribex.extraction.impl.FullTextIndexExtractor\",\"rank\":1,\"filterFactory\":" + all
				+ ",\"projectedFields\":[{\"fieldName\":\"indexed\",\"fieldClass\":\"java.lang.Long\"}]}],"
				+ "\"outputPipeFactory\":{\"name\":\"baseline\",\"className\":\"net.alribex.views.outputpipe.FamilyOutputPipe\"}}", conf);
		// One HTML page, one plain-text file and one PNG image. The assertions below expect only
		// the first two to end up in the index.
		Resource[] rows = { resource("com.example.www/a.html", "text/html",
				"<html><head><title>Hello page</title></head><body><p>Hello world</p></body></html>"),
				resource("com.example.www/b.txt", "text/plain", "plain words here"),
				resource("com.example.www/c.png", "image/png", "words of an image") };
		// The text view must run before the index view on each row, because the index view reads
		// the textContent that the text view flushed into the row.
		for (Resource row : rows) {
			row.addToSchema(text.getSchema(), true);
			row.addToSchema(index.getSchema(), true);
			for (ExtractionView view : new ExtractionView[] { text, index }) {
				view.processRow(row);
				view.getOutputPipe().flushResult();
				view.getOutputPipe().destroyExtractionResult();
			}
		}
		text.destroy();
		index.destroy();
		// The HTML row is marked indexed with 1, while the PNG row gets no value: it is left out
		// of the index even though its content is text.
		assertEquals((Object) 1L, rows[0].getLatestRowVersion(ResourceVersion.class).getQualifierValue("baseline", "indexed"));
		assertEquals(null, rows[2].getLatestRowVersion(ResourceVersion.class).getQualifierValue("baseline", "indexed"));
		// Until the refresh, the bulk-sent documents may not be visible to searches.
		admin.refreshIndex();
		admin.close();

		Searcher searcher = factory.createSearcher();
		Response hello = searcher.search(new QueryStringQuery("textContent", "world"));
		assertEquals(1, hello.getHitNum());
		// The document key is the row key, a space, then the version timestamp 1000.
		assertEquals("com.example.www/a.html 1000", hello.getDocument(0).getKey());
		assertEquals("text/html", hello.getDocument(0).getFieldValue("detectedMime"));
		// text* matches text/html and text/plain, giving two hits. image/png is absent.
		assertEquals(2, searcher.search(new QueryStringQuery("detectedMime", "text*")).getHitNum());
		assertEquals(1, searcher.search(new QueryStringQuery("textContent", "words")).getHitNum());
		// No view has written textTitle yet, so the field is empty in the index.
		assertEquals(0, searcher.search(new QueryStringQuery("textTitle", "hello")).getHitNum());

		// later views update one field of the indexed documents
		ExtractionView title = view("{\"name\":\"title\",\"extractorFactories\":[{\"name\":\"plain\",\"className\":"
				+ "\"net.alribex.extraction.impl.PlainTextExtractor\",\"rank\":1,\"filterFactory\":" + all
				+ ",\"projectedFields\":[{\"fieldName\":\"textTitle\",\"fieldClass\":\"java.lang.String\"}]}],"
				+ "\"outputPipeFactory\":{\"name\":\"baseline\",\"className\":\"net.alribex.views.outputpipe.FamilyOutputPipe\"}}", conf);
		// columnsToUpdate is family:qualifier:class, which here means the String column textTitle
		// in "baseline".
		ExtractionView update = view("{\"name\":\"update\",\"extractorFactories\":[{\"name\":\"update\",\"className\":"
				+ "\"net.alribex.extraction.impl.UpdateFullTextIndexExtractor\",\"rank\":1,\"filterFactory\":" + all
				+ ",\"projectedFields\":[],\"extractorParams\":[{\"key\":\"columnsToUpdate\","
				+ "\"value\":\"baseline:textTitle:java.lang.String\"}]}],"
				+ "\"outputPipeFactory\":{\"name\":\"baseline\",\"className\":\"net.alribex.views.outputpipe.FamilyOutputPipe\"}}", conf);
		for (Resource row : rows) {
			row.addToSchema(title.getSchema(), true);
			for (ExtractionView view : new ExtractionView[] { title, update }) {
				view.processRow(row);
				view.getOutputPipe().flushResult();
				view.getOutputPipe().destroyExtractionResult();
			}
		}
		title.destroy();
		update.destroy();
		// A fresh indexer is needed because admin was closed above; its only job is to refresh
		// before the second round of searches.
		admin = factory.createIndexer();
		admin.refreshIndex();
		admin.close();
		Response titled = searcher.search(new QueryStringQuery("textTitle", "hello"));
		assertEquals(1, titled.getHitNum());
		// The update changed textTitle but kept the textContent stored by the first indexing.
		assertTrue(((String) titled.getDocument(0).getFieldValue("textContent")).contains("Hello world"));
		searcher.close();
	}
}
