/*
 * Generates test link data: it scans the documents of one Elasticsearch index and, for each,
 * writes into a second index a link document keyed by the document's url and a copy of the
 * document whose parent is that url. The link's groupIds field holds randomly chosen handles built
 * from topic ids, the urlstore_id field, mostly from the document's own topic and a few from
 * topics seen earlier. Yammer metrics timers measure scrolling and each kind of indexing and print
 * to the console every ten seconds.
 */
package net.alribex.ftindex;

import com.yammer.metrics.core.MetricsRegistry;
import com.yammer.metrics.core.Timer;
import com.yammer.metrics.core.TimerContext;
import com.yammer.metrics.reporting.ConsoleReporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.alribex.commons.searching.QueryStringQuery;
import net.alribex.commons.searching.SearchOption;
import net.alribex.ftindex.impl.LinkDocument;
import net.alribex.ftindex.impl.PercolableResourceDocument;
import net.alribex.ftindex.impl.elastic.ElasticSearchIndexer;
import net.alribex.ftindex.impl.elastic.ElasticSearchSearcher;
import net.alribex.ftindex.searching.Response;

import org.apache.commons.lang.StringUtils;

public class DummyLinkDatagenerator {
	private static final int NUM_TWEEPLES_PER_CAMPAIGN = 32;
	private static final double MENTION_RATIO = 0.25;
	private static final int MAX_NUMBER_OF_TWEEPLE_MENTIONING_PAGES_IN_OTHER_TOPIC = 2;
	
	public static void main(String[] args) throws Exception {
		
		ElasticSearchSearcher searcher = new ElasticSearchSearcher(new String[]{"es-node1.example"}, "elasticdev", "percolable", "resource", PercolableResourceDocument.class);
		ElasticSearchIndexer resourceIndexer = new ElasticSearchIndexer(new String[]{"es-node1.example"}, "elasticdev", "percolable_linktest", "percolable_linktest", "resource", PercolableResourceDocument.class);
		ElasticSearchIndexer linkIndexer = new ElasticSearchIndexer(new String[]{"es-node1.example"}, "elasticdev", "percolable_linktest", "percolable_linktest", "link", LinkDocument.class);
		// The searcher and both indexers are initialised before any index check, search or bulk
		// call below, and are terminated after the loop.
		searcher.initSearcher();
		resourceIndexer.initIndexer();
		linkIndexer.initIndexer();
		
		// The link type's definition is applied only when the index was just created, with a
		// three-second pause after creation and after the update; an existing index is reused as
		// it is.
		if(!resourceIndexer.indexExists()) {
			resourceIndexer.createIndex();
			Thread.sleep(3000);
			linkIndexer.updateIndexDef();
			Thread.sleep(3000);
		}
		
		resourceIndexer.initBulkIndexing();
		linkIndexer.initBulkIndexing();
		SearchOption options = new SearchOption();
		options.setRowsToFetch(500);
		options.setIncrementalScan(true);
		
		MetricsRegistry registry = new MetricsRegistry();
		Timer timerForScroll = registry.newTimer(ElasticSearchSearcher.class, "scroll");
		Timer timerForIndexLink = registry.newTimer(ElasticSearchIndexer.class, "indexLink");
		Timer timerForResource = registry.newTimer(ElasticSearchIndexer.class, "indexResource");
		ConsoleReporter.enable(registry, 10000, TimeUnit.MILLISECONDS);
		
		Response res = searcher.search(new QueryStringQuery("*"),options);
		System.out.println("Total match: " + res.getHitNum());
		
		List<String> topicIds = new ArrayList<String>();
		Set<String> tweeples = new HashSet<String>();
		PercolableResourceDocument resouceDoc = new PercolableResourceDocument();
		LinkDocument linkDoc = new LinkDocument();
		int count = 0;
		
		// Each scroll interval runs from the start of one iteration to the start of the next, so
		// it covers the indexing in the loop body as well as fetching the next hit.
		TimerContext scroll = timerForScroll.time();
		for (FTDocument doc:res) {
			scroll.stop();
			scroll = timerForScroll.time();
			String topicId = (String) doc.getFieldValue("urlstore_id");
			// Topics are kept in first-seen order so later documents can borrow handles from any
			// topic met so far, their own included.
			if(!topicIds.contains(topicId)) {
				topicIds.add(topicId);
			}
			
			tweeples.clear();
			
			for(int i = 0; i <NUM_TWEEPLES_PER_CAMPAIGN ; i++) {
				// A handle is kept when the random number is at most 0.25, so each of the 32
				// candidates has about a one-in-four chance, about 8 on average; topic 7 with i=4
				// yields @t7_5.
				if(!(Math.random() > MENTION_RATIO)) {
					tweeples.add("@t"+topicId+"_"+(i+1));
				}
			}
			
			// otherTweeples lies in [0, 2), so the loop below runs once when it is above 0 and
			// again when it is above 1, adding one or, about half the time, two handles.
			double otherTweeples = Math.random()*MAX_NUMBER_OF_TWEEPLE_MENTIONING_PAGES_IN_OTHER_TOPIC;
			
			for(int i = 0; i < otherTweeples ; i++) {
				String aTopicId = topicIds.get((int) (topicIds.size()*Math.random()));
				// User numbers range 1..32 like the own-topic handles; the set drops a handle
				// already chosen.
				int aUserId = (int) (Math.random()*NUM_TWEEPLES_PER_CAMPAIGN)+1;
				tweeples.add("@t"+aTopicId+"_"+aUserId);
			}
			
			String key = (String) doc.getFieldValue("url");
			// Both documents are single instances reused across iterations and cleared before
			// being refilled.
			linkDoc.clear();
			linkDoc.setKey(key);
			linkDoc.setFieldValue("groupIds", StringUtils.join(tweeples, " "));
			// The link's range starts and ends at the resource's own timestamp.
			linkDoc.setFieldValue("timestamp_from", doc.getFieldValue("timestamp"));
			linkDoc.setFieldValue("timestamp_to", doc.getFieldValue("timestamp"));
			
			TimerContext indexLink = timerForIndexLink.time();
			linkIndexer.indexDoc(linkDoc);
			indexLink.stop();
			
			resouceDoc.clear();
			resouceDoc.setValuesFrom(doc.getValues());
			resouceDoc.setKey(doc.getKey());
			// The parent is the url that keys the link document, tying each resource copy to its
			// link.
			resouceDoc.setParent(key);
			TimerContext indexResource = timerForResource.time();
			resourceIndexer.indexDoc(resouceDoc);
			indexResource.stop();

			count++;
			
			if(count%1000==0) {
				System.out.println("Generate: " + count + " docs");
			}

		}
		
		resourceIndexer.terminateIndexer();
		linkIndexer.terminateIndexer();
		searcher.terminateSearcher();

	}

}
