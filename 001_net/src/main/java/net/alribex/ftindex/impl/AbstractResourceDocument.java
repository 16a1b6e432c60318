/*
 * Builds index documents for versioned resources: a shared field mapping with custom text and url
 * analyzers, a key taken from the resource key, and field values copied from a ResourceVersion.
 * setKey appends the version timestamp to the raw key unless versioned() is overridden to return
 * false. After the inherited copy, setValuesFrom adds the timestamp, a site value and the indexing
 * time, and sets the parent to the resource key. The public *_REF constants are configuration key
 * names under the im.platform.resource. prefix.
 */
package net.alribex.ftindex.impl;

import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.indexing.Analysis;
import net.alribex.ftindex.indexing.Analyzer;
import net.alribex.ftindex.indexing.CharFilter;
import net.alribex.ftindex.indexing.TokenFilter;
import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.HostNameReverser;

public abstract class AbstractResourceDocument extends FTDocument{

    private static final String RESOURCE_NAME_ROOT = "im.platform.resource.";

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
     * The text analyzer adds ICU folding after the standard tokenizer and uses no char filters;
     * the url analyzer uses the standard tokenizer with no filters at all.
     */
    public static final TokenFilter[] textTokenFilters = { Analysis.ICUFOLDING };
    public static final CharFilter[] textCharFilters = { };

    public static final Analyzer TEXT = Analysis.CUSTOM("text", Analysis.STANDARD, textTokenFilters, textCharFilters );
    public static final Analyzer URL = Analysis.CUSTOM("url", Analysis.STANDARD, new TokenFilter[0], new CharFilter[0] );

    public static final String TEXT_TITLE_FIELD = "textTitle";
    public static final String INDEXING_TIME_FIELD= "indexingTime";
    
    public static final  Mapping MAPPING = MAPPING(
            "link",
            DATA_FIELD("length").TYPE( Integer.class ),
            DATA_FIELD("language") ,
            DATA_FIELD("url").ANALYZER(URL) ,
            DATA_FIELD(TEXT_TITLE_FIELD).ANALYZER(TEXT) ,
            DATA_FIELD("detectedMime"),
            DATA_FIELD("real_originator"),
            DATA_FIELD("urlstore_id"),
            DATA_FIELD("timestamp").TYPE(Long.class),
            DATA_FIELD("site").NOT_ANALYZED().NOT_STORE(),
            DATA_FIELD(INDEXING_TIME_FIELD).TYPE(Long.class)
         );

    public static final String KEY_DELIMITER = " ";

    protected boolean versioned() {
        return true;
    }

    @Override
    public Mapping getMapping() {
        return MAPPING;
    }

    @Override
    public void setKey( ResourceVersion resVersion ) {
        // The raw key bytes are decoded with the platform default charset; with versioning on, key
        // "abc" at timestamp 1000 becomes "abc 1000".
        String key = new String(resVersion.getKeyRaw());
        if(versioned())
            key = key + KEY_DELIMITER + resVersion.getVersion().getTimestamp();
        setKey(key);
    }

    @Override
    public void setValuesFrom( ResourceVersion resVersion ) {
        super.setValuesFrom(resVersion);
        setFieldValue("timestamp", resVersion.getVersion().getTimestamp());
        // A dot is always appended to the getDomainPLDSafe result; site is mapped not analyzed and
        // not stored, so it matches only as a whole term and is not returned with hits.
        setFieldValue("site",HostNameReverser.getDomainPLDSafe(resVersion.getKey(),true)+".");
        // Taken when setValuesFrom runs, not from the resource, so indexing the same version again
        // gives a new value.
        setFieldValue(INDEXING_TIME_FIELD,System.currentTimeMillis());
        setParent(resVersion.getKey());
    }

}
