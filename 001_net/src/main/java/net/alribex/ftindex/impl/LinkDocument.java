/*
 * Describes the index document for links: the field names, their types and analyzers, and the
 * configuration key names under the im.platform.link. prefix. Key and value handling are inherited
 * unchanged; only getMapping is overridden.
 */
package net.alribex.ftindex.impl;

import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.indexing.Analysis;

public class LinkDocument extends FTDocument{


    /**
     * Public field names, so code that fills or queries link documents uses the same strings the
     * mapping declares.
     */
    public static final String TERMINUS = "terminus";
    public static final String ORIGINATOR_URLS = "originatorUrls";
    public static final String NUM_ORIGINATOR_URLS = "numOriginatorUrls";
    public static final String GROUP_IDS = "groupIds";
    public static final String NUM_GROUP_IDS = "numGroupIds";
    public static final String TIMESTAMP_FROM = "timestamp_from";
    public static final String TIMESTAMP_TO = "timestamp_to";

    private static final String RESOURCE_NAME_ROOT = "im.platform.link.";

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
     * The originator URL and group id lists use the whitespace analyzer, so a value such as "a b
     * c" yields three separate terms. Their counts are kept as Integer fields beside them, and the
     * from and to timestamps are typed Long.
     */
    public static final  Mapping MAPPING = MAPPING(
            DATA_FIELD(TERMINUS).TYPE( Boolean.class ),
            DATA_FIELD(ORIGINATOR_URLS).ANALYZER(Analysis.WHITESPACE_ANALYZER),
            DATA_FIELD(NUM_ORIGINATOR_URLS).TYPE( Integer.class ),
            DATA_FIELD(GROUP_IDS).ANALYZER(Analysis.WHITESPACE_ANALYZER),
            DATA_FIELD(NUM_GROUP_IDS).TYPE( Integer.class ),
            DATA_FIELD(TIMESTAMP_FROM).TYPE( Long.class ),
            DATA_FIELD(TIMESTAMP_TO).TYPE( Long.class )
    );

    @Override
    public Mapping getMapping(){
        return MAPPING;
    }
}
