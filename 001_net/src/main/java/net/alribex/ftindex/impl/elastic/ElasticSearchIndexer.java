package net.alribex.ftindex.impl.elastic;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.indexing.FieldValueUtil;
import net.alribex.ftindex.indexing.Indexer;
import net.alribex.ftindex.indexing.IndexingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.engine.DocumentMissingException;

/**
 * Writes documents into an Elasticsearch index through a transport client. The index is created
 * with the analyzers and the type mapping derived from the document class's Mapping. After
 * initBulkIndexing, documents are gathered and sent in bulk, once the batch holds
 * getBulkIndexBatchSize() documents or MAX_BATCH_BYTE_SIZE bytes, and on close.
 */
public class ElasticSearchIndexer extends Indexer {

	private static final Log log = LogFactory.getLog(ElasticSearchIndexer.class);

	// No initializers: initIndexer() sets these from the Indexer constructor, before the field
	// initializers of this class would run.
	private Client client;
	private BulkRequestBuilder bulk;

	public ElasticSearchIndexer(String[] hosts, String clusterName, String writeIndexName,
			String readIndexName, String typeId, Class<? extends FTDocument> documentClass) {
		super(hosts, clusterName, writeIndexName, readIndexName, typeId, documentClass);
	}

	/**
	 * Opens the client; a second call keeps the client already open.
	 */
	@Override
	public void initIndexer() {
		// A second call keeps the client already open, so calling this again is harmless.
		if (client == null) {
			client = ElasticSearchUtil.prepareElasticTransportClient(hosts, clusterName);
		}
	}

	public Client getClient() {
		return client;
	}

	@Override
	public void indexDoc(FTDocument ftDocument) throws IndexingException {
		IndexRequestBuilder request = client.prepareIndex(writeIndexName, indexType, ftDocument.getKey())
				.setSource(getSource(ftDocument, ftDocument.getFieldNames(), false));
		if (ftDocument.getParent() != null) {
			request.setParent(ftDocument.getParent());
		}
		// Without bulk indexing, each document is sent at once and a failure throws. In bulk mode,
		// failures are only logged when the batch is sent.
		if (!isBulkIndexingInitialized()) {
			try {
				request.execute().actionGet();
			} catch (Exception ex) {
				throw new IndexingException("Failed to index " + ftDocument.getKey(), ex);
			}
			return;
		}
		// The builder is first made on the first bulk document.
		if (bulk == null) {
			bulk = client.prepareBulk();
		}
		bulk.add(request);
		// The size is counted from the bytes of the request source.
		currentBulkIndexBatchSizeByte += request.request().source().length();
		// The batch is sent on whichever limit is reached first: document count or bytes.
		if (bulk.numberOfActions() >= getBulkIndexBatchSize() || currentBulkIndexBatchSizeByte >= MAX_BATCH_BYTE_SIZE) {
			sendBulkIndexBatch();
		}
	}

	/**
	 * Sets only the given fields of the indexed document; a field without value in ftDocument is
	 * cleared. Returns false when the document is not in the index.
	 */
	@Override
	public boolean updateDoc(FTDocument ftDocument, String... fields) throws IndexingException {
		UpdateRequestBuilder request = client.prepareUpdate(writeIndexName, indexType, ftDocument.getKey())
				.setDoc(getSource(ftDocument, Arrays.asList(fields), true));
		if (ftDocument.getParent() != null) {
			request.setParent(ftDocument.getParent());
		}
		try {
			request.execute().actionGet();
			return true;
		} catch (DocumentMissingException ex) {
			return false;
		} catch (Exception ex) {
			throw new IndexingException("Failed to update " + ftDocument.getKey(), ex);
		}
	}

	/**
	 * The value of each named field as the index takes it: the indexing form of indexed fields,
	 * the stored form of the others. Fields without value are left out, or set to null with
	 * withNulls.
	 */
	private Map<String, Object> getSource(FTDocument ftDocument, Iterable<String> fieldNames, boolean withNulls) {
		Map<String, Object> source = new HashMap<String, Object>();
		for (String name : fieldNames) {
			FTDocument.DataField dataField = mapping.getDataField(name);
			Object value = ftDocument.getFieldValue(name);
			// A field the mapping does not know is treated like a field without value. With
			// withNulls, as in updateDoc, it is sent as null so the index clears it.
			if (dataField == null || value == null) {
				if (withNulls)
					source.put(name, null);
			} else {
				source.put(name, dataField.index() ? FieldValueUtil.gatFieldValueToIndex(dataField, value)
						: FieldValueUtil.gatFieldValueToStore(dataField, value));
			}
		}
		return source;
	}

	@Override
	public void sendBulkIndexBatch() {
		if (bulk == null || bulk.numberOfActions() == 0) {
			return;
		}
		// Blocks until the whole batch has been answered.
		BulkResponse response = bulk.execute().actionGet();
		if (response.hasFailures()) {
			log.error("Bulk indexing into " + writeIndexName + " failed for some documents: " + response.buildFailureMessage());
		}
		// A fresh builder follows every send, failed or not, so documents that failed are not sent
		// again.
		bulk = client.prepareBulk();
		currentBulkIndexBatchSizeByte = 0;
	}

	@Override
	public void close() throws IOException {
		// The superclass closes first, while the client is still open, so a last batch can still
		// be sent.
		super.close();
		client.close();
	}

	/**
	 * Makes the documents indexed so far visible to searches.
	 */
	@Override
	public void refreshIndex() {
		client.admin().indices().prepareRefresh(writeIndexName).execute().actionGet();
	}

	@Override
	public boolean indexExists() {
		return client.admin().indices().prepareExists(writeIndexName).execute().actionGet().isExists();
	}

	/**
	 * Creates the write index with the analyzers its fields use and the mapping of this type.
	 */
	@Override
	public void createIndex() {
		try {
			XContentBuilder settings = XContentFactory.jsonBuilder().startObject();
			if (!ElasticSearchUtil.addAnalyzers(mapping.getDataFields(), settings)) {
				settings.endObject();
			}
			settings.endObject();
			client.admin().indices().prepareCreate(writeIndexName).setSettings(settings)
					.addMapping(indexType, getMappingSource()).execute().actionGet();
		} catch (IOException ex) {
			throw new RuntimeException("Failed to create index " + writeIndexName, ex);
		}
	}

	/**
	 * Puts the mapping of this type into the existing write index, e.g. to add a second type to
	 * it. Analyzers cannot be added to an open index, so the fields may only use those the index
	 * already has.
	 */
	@Override
	public void updateIndexDef() {
		try {
			client.admin().indices().preparePutMapping(writeIndexName).setType(indexType)
					.setSource(getMappingSource()).execute().actionGet();
		} catch (IOException ex) {
			throw new RuntimeException("Failed to update the mapping of " + indexType, ex);
		}
	}

	private XContentBuilder getMappingSource() throws IOException {
		// The mapping is wrapped in an object named by the type: {"type": {...}}.
		XContentBuilder builder = XContentFactory.jsonBuilder().startObject().startObject(indexType);
		ElasticSearchUtil.addMappings(mapping.getDataFields(), mapping.getParent(), builder);
		return builder.endObject().endObject();
	}
}
