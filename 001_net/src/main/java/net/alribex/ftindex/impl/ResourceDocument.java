/*
 * Deprecated index document for resource versions, whose key puts the version timestamp before the
 * resource key, joined by "-". It declares its own analyzers and a mapping with content, article,
 * comment, microformat and entity fields. It fills timestamp, site and canonicalized URL after the
 * inherited copy, and getKeyUrl and getKeyTimestamp split the key back apart.
 */
package net.alribex.ftindex.impl;

import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.indexing.Analysis;
import net.alribex.ftindex.indexing.Analyzer;
import net.alribex.ftindex.indexing.CharFilter;
import net.alribex.ftindex.indexing.TokenFilter;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.impl.AnnotationList;
import net.alribex.utils.HostNameReverser;

@Deprecated
public class ResourceDocument extends FTDocument{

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
     * The pattern "\\|.*$" removes everything from the first pipe to the end of a token, so
     * "Paris|LOC" is indexed as "Paris".
     */
    public static final TokenFilter[] annotationTokenFilters = { Analysis.PATTERN_REPLACE("annotation", "\\|.*$", "" ) } ;
    public static final Analyzer ANNOTATION_LIST = Analysis.CUSTOM("annotationList", Analysis.WHITESPACE , annotationTokenFilters, NO_CHAR_FILTER);
    public static final Analyzer MICROFORMAT_LIST = Analysis.CUSTOM("microformatList", Analysis.WHITESPACE , NO_TOKEN_FILTER, NO_CHAR_FILTER);

    /**
     * A single mapping rule with nothing after "=>"; the text analyzer applies it as a char filter
     * before the standard tokenizer.
     */
    public static final String[] mappingChars = { "'=>" } ;

    public static final TokenFilter[] textTokenFilters = { Analysis.ICUFOLDING };
    public static final CharFilter[] textCharFilters = { Analysis.MAPPING_CHAR("mapping", mappingChars) };

    public static final Analyzer TEXT = Analysis.CUSTOM("text", Analysis.STANDARD, textTokenFilters, textCharFilters );

    public static final String CANONICALIZED_URL = "canonicalizedUrl";

    /**
     * canonicalizedUrl is not analyzed, so it matches only as one exact term; articles and
     * comments are searchable but not stored, and rdfTriples is stored but not searchable.
     */
    public static final  Mapping MAPPING = MAPPING(
            DATA_FIELD("length").TYPE( Integer.class ),
            DATA_FIELD("language") ,
            DATA_FIELD("url") ,
            DATA_FIELD(CANONICALIZED_URL).NOT_ANALYZED(),
            DATA_FIELD("textTitle").ANALYZER(TEXT) ,
            DATA_FIELD("textContent").ANALYZER(TEXT) ,
            DATA_FIELD("detectedMime"),
            DATA_FIELD("real_originator"),
            DATA_FIELD("urlstore_id"),
            DATA_FIELD("feedLinks"),
            DATA_FIELD("articles").ANALYZER(TEXT).NOT_STORE(),
            DATA_FIELD("comments").ANALYZER(TEXT).NOT_STORE(),
            DATA_FIELD("rdfTriples").NOT_INDEX().STORE(),
            DATA_FIELD("mfExtractors").ANALYZER(MICROFORMAT_LIST),
            DATA_FIELD("entities").NOT_STORE().TYPE(AnnotationList.class).ANALYZER(ANNOTATION_LIST),
            DATA_FIELD("timestamp").TYPE(Long.class),
            DATA_FIELD("site")
    );

    public static final String KEY_DELIMITER = "-";

    @Override
    public Mapping getMapping() {
        return MAPPING;
    }

    @Override
    public void setKey(ResourceVersion resVersion) {
        // The timestamp comes first, so the first "-" marks the split even when the resource key
        // contains dashes: timestamp 1000 and key "abc-def" give "1000-abc-def".
        setKey(resVersion.getVersion().getTimestamp() + KEY_DELIMITER +resVersion.getKey());
    }

    public String getKeyUrl() {
        // For "1000-abc-def" the first "-" is at index 4, giving "abc-def"; a key with no "-"
        // gives index -1, and the whole key comes back.
        int index = getKey().indexOf(KEY_DELIMITER);
        return getKey().substring(index + 1);
    }

    public long getKeyTimestamp() {
        // Parses the digits before the first "-", which is 1000 for "1000-abc-def"; with no "-",
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        int index = getKey().indexOf(KEY_DELIMITER);
        return Long.parseLong(getKey().substring(0 , index));
    }

    @Override
    public void setValuesFrom(ResourceVersion resVersion) {
        super.setValuesFrom(resVersion);
        setFieldValue("timestamp", resVersion.getVersion().getTimestamp());
        // Unlike AbstractResourceDocument, the domain is taken with the flag false and no trailing
        // dot is added.
        setFieldValue("site",HostNameReverser.getDomainPLDSafe(resVersion.getKey(),false));
        setFieldValue(CANONICALIZED_URL, resVersion.getKey());
    }

}
