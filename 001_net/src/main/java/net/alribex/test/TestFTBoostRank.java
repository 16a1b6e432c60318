/*
 * Manual test that indexes twenty documents into a test ranking index through FTFactory.
 * TestDocument declares a five-field mapping and the configuration keys under its own prefix. conf
 * fills those keys with the engine, hosts, cluster, index names, index type and document class.
 * main then builds an indexer from conf, creates the index if it is absent and writes the
 * documents.
 */
package net.alribex.test;

import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.FTFactory;
import net.alribex.ftindex.indexing.Indexer;

import org.apache.hadoop.conf.Configuration;

public class TestFTBoostRank {
    public static final String[] HOSTS = new String[]{
        "search-a.example",
        "search-b.example"
    };
    public static final String CLUSTER_NAME = "elasticdev";
    public static final String INDEX_NAME = "test_ranking";
    public static final String INDEX_TYPE = "test_ranking";
    
    public static class TestDocument extends FTDocument{
	private static final String RESOURCE_NAME_ROOT = "im.platform.test.";
	public static final String HOSTS_REF = RESOURCE_NAME_ROOT+"ft.hosts";
	public static final String CLUSTER_NAME_REF = RESOURCE_NAME_ROOT+"ft.clustername";
	public static final String ENGINE_TYPE_REF = RESOURCE_NAME_ROOT+"ft.engine";
	public static final String INDEXER_CLASS_NAME_REF = RESOURCE_NAME_ROOT+"ft.indexerclass";
	public static final String SEARCHER_CLASS_NAME_REF = RESOURCE_NAME_ROOT+"ft.sercherclass";
	public static final String INDEX_READ_NAME_REF = RESOURCE_NAME_ROOT+"ft.indexname.write";
	public static final String INDEX_WRITE_NAME_REF = RESOURCE_NAME_ROOT+"ft.indexname.read";
	public static final String INDEX_TYPE_REF = RESOURCE_NAME_ROOT+"ft.indextype";
	public static final String DOC_CLASS_NAME_REF = RESOURCE_NAME_ROOT+"ft.docclass";

	/**
	 * These field names are the ones main fills through setFieldValue, each typed as String, Float
	 * or Integer.
	 */
	public static final Mapping MAPPING = 
	    MAPPING(DATA_FIELD("content").TYPE(String.class),
                    DATA_FIELD("_boost").TYPE(Float.class),
                    DATA_FIELD("rank").TYPE(Float.class),
                    DATA_FIELD("crawl_id").TYPE(Integer.class),
                    DATA_FIELD("url").TYPE(String.class));

	@Override
	public FTDocument.Mapping getMapping() { return MAPPING; }
    }
    
    /**
     * An anonymous Configuration subclass whose instance initializer sets the keys once, when the
     * class is loaded. The read and write index names both resolve to INDEX_NAME.
     */
    public static final Configuration conf = new Configuration(){
	{
	    setEnum(TestDocument.ENGINE_TYPE_REF, FTFactory.Engine.ElasticSearch);
	    setStrings(TestDocument.HOSTS_REF, HOSTS);
	    set(TestDocument.CLUSTER_NAME_REF, CLUSTER_NAME);
	    set(TestDocument.INDEX_WRITE_NAME_REF, INDEX_NAME);
	    set(TestDocument.INDEX_READ_NAME_REF, INDEX_NAME);
	    set(TestDocument.INDEX_TYPE_REF, INDEX_TYPE);
	    set(TestDocument.DOC_CLASS_NAME_REF, TestDocument.class.getName());
	}
    };

    public static void main(String[] args) throws Exception{
	FTFactory factory = FTFactory.newInstance(conf, FTFactory.IndexType.resource);
	
	Indexer indexer = factory.createIndexer();
	boolean exists = indexer.indexExists();
	System.out.println("Index " +indexer.getWriteIndexName()+
			   ":"+ indexer.getIndexType()+
			   " exists? : " + exists);
	if (!exists)
	    indexer.createIndex();
	// Document i gets key "doc"+i, rank i as a Float and crawl_id i % 2. Over twenty documents,
	// ranks run from 0 to 19 and crawl_id alternates 0, 1, starting at 0.
	for (int i=0; i<20; ++i){
	    TestDocument doc = new TestDocument();
	    doc.setKey("doc"+i);
	    doc.setFieldValue("content", "content");
	    doc.setFieldValue("rank",new Float(i));
	    doc.setFieldValue("crawl_id", i%2);
	    doc.setFieldValue("url", "http://ex.com/doc"+i);
	    indexer.indexDoc(doc);
	}
    }
}
