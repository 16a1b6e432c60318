/*
 * Builds the full-text index components from one set of settings: hosts, cluster name, write and
 * read index names, index type, engine, and indexer, searcher and document class names. The
 * settings come either from Hadoop-style configuration, under keys of the form
 * "im.platform.<indexType>.ft.*", or from explicit arguments. The private constructor checks the
 * required values and resolves the three classes by reflection. An explicit class name overrides
 * the default indexer or searcher class of the chosen Engine. The create methods then build
 * instances reflectively from the stored values, and every failure surfaces as RuntimeException.
 */
package net.alribex.ftindex;

import java.lang.reflect.Constructor;

import net.alribex.ftindex.impl.elastic.ElasticSearchIndexer;
import net.alribex.ftindex.impl.elastic.ElasticSearchSearcher;
import net.alribex.ftindex.indexing.Indexer;
import net.alribex.ftindex.searching.Searcher;
import net.alribex.service.api.HadoopConf;

import org.apache.hadoop.conf.Configuration;

public class FTFactory {

    public static final String ELASTIC_SEARCH_DEFAULT_CLUSTER_NAME = "elasticsearch";
    /**
     * Keys are this root, the IndexType name, a dot and a suffix; for IndexType.item and
     * HOSTS_REF_SUFFIX the key is "im.platform.item.ft.hosts".
     */
    public static final String PROPERTY_NAME_ROOT = "im.platform.";

    public static final String HOSTS_REF_SUFFIX = "ft.hosts";
    public static final String CLUSTER_NAME_REF_SUFFIX = "ft.clustername";
    public static final String ENGINE_TYPE_REF_SUFFIX = "ft.engine";
    public static final String INDEXER_CLASS_NAME_REF_SUFFIX = "ft.indexerclass";
    public static final String SEARCHER_CLASS_NAME_REF_SUFFIX = "ft.sercherclass";
    public static final String INDEX_WRITE_NAME_REF_SUFFIX = "ft.indexname.write";
    public static final String INDEX_READ_NAME_REF_SUFFIX = "ft.indexname.read";
    public static final String INDEX_TYPE_REF_SUFFIX = "ft.indextype";
    public static final String DOC_CLASS_NAME_REF_SUFFIX = "ft.docclass";

    /**
     * Each constant supplies the default indexer and searcher classes. Unknown supplies none, so
     * with Unknown the indexer and searcher class names must be configured or the matching create
     * method fails.
     */
    public enum Engine {
	ElasticSearch(ElasticSearchIndexer.class, ElasticSearchSearcher.class),
	Unknown(null, null);

	public final Class<? extends Indexer> indexterClass;
	public final Class<? extends Searcher> searcherClass;

	private Engine(Class<? extends Indexer> indexterClass, Class<? extends Searcher> searcherClass) {
	    this.indexterClass = indexterClass;
	    this.searcherClass = searcherClass;
	}
    }

    public enum IndexType {
		resource,
		source,
		item,
		link
    }

    /**
     * getStrings splits the hosts value on commas, and getEnum falls back to Unknown when the
     * engine key is unset. A key that is absent yields null, which the constructor rejects for
     * hosts, both index names and the index type.
     */
    public static FTFactory newInstance(Configuration conf, IndexType indexType) {
		String proportyNameRoot = PROPERTY_NAME_ROOT + indexType+".";
		String hosts[] = conf.getStrings(proportyNameRoot + HOSTS_REF_SUFFIX);
		String clusterName = conf.get(proportyNameRoot + CLUSTER_NAME_REF_SUFFIX);
		String indexWriteName = conf.get(proportyNameRoot + INDEX_WRITE_NAME_REF_SUFFIX);
		String indexReadName = conf.get(proportyNameRoot + INDEX_READ_NAME_REF_SUFFIX);
		String indexTypeName = conf.get(proportyNameRoot + INDEX_TYPE_REF_SUFFIX);
		Engine engine = conf.getEnum(proportyNameRoot + ENGINE_TYPE_REF_SUFFIX, Engine.Unknown);
		String indexClassName = conf.get(proportyNameRoot + INDEXER_CLASS_NAME_REF_SUFFIX);
		String searcherClassName = conf.get(proportyNameRoot + SEARCHER_CLASS_NAME_REF_SUFFIX);
		String documentClassName = conf.get(proportyNameRoot + DOC_CLASS_NAME_REF_SUFFIX);

		return new FTFactory(hosts, clusterName, indexWriteName, indexReadName, indexTypeName, engine, indexClassName, searcherClassName, documentClassName);
    }

    /**
     * Hosts are split on "," here rather than by the configuration. Engine.valueOf needs the exact
     * constant name, such as "ElasticSearch", and throws IllegalArgumentException for any other
     * text; a null engine value selects Unknown.
     */
    public static FTFactory newInstance(HadoopConf conf, IndexType indexType) {
		String proportyNameRoot = PROPERTY_NAME_ROOT + indexType+".";
		String hosts[] = conf.get(proportyNameRoot + HOSTS_REF_SUFFIX).split(",");
		String clusterName = conf.get(proportyNameRoot + CLUSTER_NAME_REF_SUFFIX);
		String indexWriteName = conf.get(proportyNameRoot + INDEX_WRITE_NAME_REF_SUFFIX);
		String indexReadName = conf.get(proportyNameRoot + INDEX_READ_NAME_REF_SUFFIX);
		String indexTypeName = conf.get(proportyNameRoot + INDEX_TYPE_REF_SUFFIX);
		String engineType = conf.get(proportyNameRoot + ENGINE_TYPE_REF_SUFFIX);
		Engine engine = (engineType != null) ? Engine.valueOf(engineType) : Engine.Unknown;
		String indexClassName = conf.get(proportyNameRoot + INDEXER_CLASS_NAME_REF_SUFFIX);
		String searcherClassName = conf.get(proportyNameRoot + SEARCHER_CLASS_NAME_REF_SUFFIX);
		String documentClassName = conf.get(proportyNameRoot + DOC_CLASS_NAME_REF_SUFFIX);

		return new FTFactory(hosts, clusterName, indexWriteName, indexReadName, indexTypeName, engine, indexClassName, searcherClassName, documentClassName);
    }

    public static FTFactory newInstance(String hosts[], String clusterName, String indexWriteName, String indexReadName, String indexType, Engine engine, String indexClassName, String searcherClassName, String documentClassName) {
    	return new FTFactory(hosts, clusterName, indexWriteName, indexReadName, indexType, engine, indexClassName, searcherClassName, documentClassName);
    }

    @Deprecated
    public static FTFactory newInstance(String hosts[], String indexWriteName, String indexReadName, String indexType, Engine engine, String indexClassName, String searcherClassName, String documentClassName) {
    	// Passes a null cluster name, which the constructor accepts and forwards unchanged to the
    	// indexer and searcher constructors.
    	return new FTFactory(hosts, null, indexWriteName, indexReadName, indexType, engine, indexClassName, searcherClassName, documentClassName);
    }

    private final String hosts[];
    private final String clusterName;
    private final String indexWriteName;
    private final String indexReadName;
    private final String indexType;
    private final Engine engine;
    private final Class<? extends Indexer> indexerClass;
    private final Class<? extends Searcher> searcherClass;
    private final Class<? extends FTDocument> documentClass;

    @SuppressWarnings( "unchecked" )
    private FTFactory(String hosts[], String clusterName, String indexWriteName, String indexReadName, String indexType, Engine engine, String indexClassName, String searcherClassName, String documentClassName) {
	this.hosts = hosts;
	if (this.hosts==null)
	    throw new RuntimeException("No host of full text index servers defined.");

	this.clusterName = clusterName;

	this.indexWriteName = indexWriteName;
	if (this.indexWriteName==null)
	    throw new RuntimeException("Write index name not defined.");

	this.indexReadName = indexReadName;
	if (this.indexReadName==null)
	    throw new RuntimeException("Read index name not defined.");

	this.indexType = indexType;;
	if (this.indexType==null)
	    throw new RuntimeException("Index type not defined.");

	// The engine must be non-null, because its default classes are read right after this; a null
	// engine throws NullPointerException.
	this.engine = engine;

	// check indexer and searcher class
	Class<? extends Indexer> indexerClass = this.engine.indexterClass;
	Class<? extends Searcher> searcherClass = this.engine.searcherClass;
	// The unchecked cast does not verify that the named class implements Indexer, so a wrong class
	// is only detected when createIndexer builds an instance. The same holds for the searcher
	// class below.
	if (indexClassName != null) {
	    try {
		indexerClass = (Class<? extends Indexer>) Class.forName(indexClassName);
	    } catch (Exception ex) {
		throw new RuntimeException("Invalid class name for indexer: "+indexClassName, ex);
	    }
	}
	this.indexerClass = indexerClass;
	if (searcherClassName != null) {
	    try {
		searcherClass = (Class<? extends Searcher>) Class.forName(searcherClassName);
	    } catch (Exception ex) {
		throw new RuntimeException("Invalid class name for saercher: "+searcherClassName, ex);
	    }
	}
	this.searcherClass = searcherClass;

	// check document class
	try {
	    // The document class has no engine default, so its name is required; a null name makes
	    // Class.forName throw, and that is rethrown as RuntimeException.
	    this.documentClass = (Class<? extends FTDocument>) Class.forName(documentClassName);
	} catch (Exception ex) {
	    throw new RuntimeException("Invalid document class name : " + documentClassName, ex);
	}
    }

    public Engine getEngine() { return engine; }

    public Class<? extends Indexer> getIndexerClass() { return indexerClass; }

    public Class<? extends Searcher> getSearcherClass() { return searcherClass; }

    public Class<? extends FTDocument> getDocumentClass() { return documentClass; }

    public String[] getHosts() { return hosts; }

    public String getWriteIndexName() { return indexWriteName; }

    public String getReadIndexName() { return indexReadName; }

    public String getIndexType() { return indexType; }

    public FTDocument createDocument()  {
	try {
	    // Needs an accessible no-argument constructor on the document class. That constructor in
	    // turn runs the FTDocument constructor, which calls getMapping.
	    return this.documentClass.newInstance();
	} catch (Exception ex) {
	    throw new RuntimeException("Failed to create new document object.", ex);
	}
    }

    public Indexer createIndexer() {
	try {
	    // The indexer class must declare a public constructor with exactly these parameter types.
	    // The arguments are passed in this order: hosts, cluster name, write index, read index,
	    // index type, document class.
	    Constructor<? extends Indexer> constructor = this.indexerClass.getConstructor(String[].class, String.class, String.class, String.class, String.class, Class.class);
	    return constructor.newInstance(this.hosts, this.clusterName, this.indexWriteName, this.indexReadName, this.indexType, this.documentClass);
	} catch (Exception ex) {
	    throw new RuntimeException("Failed to create indexer.", ex);
	}
    }

    public Searcher createSearcher() {
	try {
	    // Unlike the indexer constructor, the searcher constructor takes no write index name:
	    // hosts, cluster name, read index, index type and document class.
	    Constructor<? extends Searcher> constructor = this.searcherClass.getConstructor(String[].class, String.class, String.class, String.class, Class.class);
	    return constructor.newInstance(this.hosts, this.clusterName, this.indexReadName, this.indexType, this.documentClass);
	} catch (Exception ex) {
	    throw new RuntimeException("Failed to create searcher.", ex);
	}
    }
}
