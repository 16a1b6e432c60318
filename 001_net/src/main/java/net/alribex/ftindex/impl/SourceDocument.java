/*
 * Describes the index document for sources: field names, types, and configuration key names under
 * the im.platform.source. prefix. setValuesFrom adds the version timestamp after the inherited
 * copy, and getMapping returns the mapping declared here.
 */
package net.alribex.ftindex.impl;

import net.alribex.ftindex.FTDocument;
import net.alribex.hbase.ResourceVersion;

public class SourceDocument extends FTDocument {

    // Types
    public final static String SOURCE_INDEX_TYPE = "source";

    /**
     * The three *_index fields are searchable but not stored, so a hit does not return their
     * values.
     */
    public final static String KEYWORDS_INDEX_FIELD = "keywords_index";
    public final static String ENTITIES_INDEX_FIELD = "entities_index";
    public final static String DOMAINS_INDEX_FIELD = "domains_index";

    private static final String RESOURCE_NAME_ROOT = "im.platform.source.";

    /**
     * Each key is the prefix plus a suffix, so HOSTS_REF is "im.platform.source.ft.hosts".
     */
    public static final String HOSTS_REF = RESOURCE_NAME_ROOT + "ft.hosts";
    public static final String CLUSTER_NAME_REF = RESOURCE_NAME_ROOT + "ft.clustername";
    public static final String ENGINE_TYPE_REF = RESOURCE_NAME_ROOT +"ft.engine";
    public static final String INDEXER_CLASS_NAME_REF = RESOURCE_NAME_ROOT +"ft.indexerclass";
    public static final String SEARCHER_CLASS_NAME_REF = RESOURCE_NAME_ROOT +"ft.sercherclass";
    public static final String INDEX_WRITE_NAME_REF = RESOURCE_NAME_ROOT +"ft.indexname.write";
    public static final String INDEX_READ_NAME_REF = RESOURCE_NAME_ROOT +"ft.indexname.read";
    public static final String INDEX_TYPE_REF = RESOURCE_NAME_ROOT +"ft.indextype";
    public static final String DOC_CLASS_NAME_REF = RESOURCE_NAME_ROOT +"ft.docclass";

    /**
     * discovery and refreshRate are typed Long and windowSize Integer; the remaining fields are
     * declared without a type or analyzer.
     */
    public static final Mapping MAPPING = MAPPING(
			DATA_FIELD("url"),
			DATA_FIELD("discovery").TYPE(Long.class),
			DATA_FIELD("refreshRate").TYPE(Long.class),
			DATA_FIELD("refreshState"),
			DATA_FIELD("wrapper"),
			DATA_FIELD("commentWrapper"),
			DATA_FIELD("windowSize").TYPE(Integer.class),
			DATA_FIELD(KEYWORDS_INDEX_FIELD).NOT_STORE(),
			DATA_FIELD(ENTITIES_INDEX_FIELD).NOT_STORE(),
			DATA_FIELD(DOMAINS_INDEX_FIELD).NOT_STORE(),
			DATA_FIELD("language"),
			DATA_FIELD("title"),
			DATA_FIELD("description")
    );

    @Override
    public void setValuesFrom( ResourceVersion resVersion ) {
        // The inherited copy runs first; the timestamp comes from the version, not from the time
        // of indexing.
        super.setValuesFrom(resVersion);
        setFieldValue("timestamp", resVersion.getVersion().getTimestamp());
    }
    
	/* (non-Javadoc)
	 * @see net.alribex.ftindex.FTDocument#getMapping()
	 */
	@Override
	public Mapping getMapping() {
		return MAPPING;
	}

}
