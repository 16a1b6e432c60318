/*
 * Index document for resource versions that also keeps the raw body and offers HTML cleaning. The
 * mapping and the timestamp-"-"-key scheme mirror ResourceDocument, with stored-only rawcontent
 * and cleancontent fields added. A single static HtmlCleaner and serializer are shared by all
 * instances. initHtmlCleaner configures them, setValuesFrom calls it before filling fields, and
 * cleanHtml depends on that setup having happened.
 */
package net.alribex.ftindex.impl;

import java.io.IOException;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.indexing.Analysis;
import net.alribex.ftindex.indexing.Analyzer;
import net.alribex.ftindex.indexing.CharFilter;
import net.alribex.ftindex.indexing.TokenFilter;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.impl.AnnotationList;
import net.alribex.utils.HostNameReverser;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;

public class ResourceWContentDocument extends FTDocument {

    /**
     * These are the same analyzers as in ResourceDocument. Annotation tokens lose everything from
     * the first pipe, microformat lists split on whitespace, and text is char-mapped, then
     * standard-tokenized and ICU-folded.
     */
    public static final TokenFilter[] annotationTokenFilters = { Analysis.PATTERN_REPLACE("annotation", "\\|.*$", "" ) } ;
    public static final Analyzer ANNOTATION_LIST = Analysis.CUSTOM("annotationList", Analysis.WHITESPACE , annotationTokenFilters, NO_CHAR_FILTER);
    public static final Analyzer MICROFORMAT_LIST = Analysis.CUSTOM("microformatList", Analysis.WHITESPACE , NO_TOKEN_FILTER, NO_CHAR_FILTER);

    public static final String[] mappingChars = { "'=>" } ;
    public static final TokenFilter[] textTokenFilters = { Analysis.ICUFOLDING };
    public static final CharFilter[] textCharFilters = { Analysis.MAPPING_CHAR("mapping", mappingChars) };
    public static final Analyzer TEXT = Analysis.CUSTOM("text", Analysis.STANDARD, textTokenFilters, textCharFilters );

    public static final String CANONICALIZED_URL = "canonicalizedUrl";

    /**
     * rawcontent and cleancontent are not analyzed or indexed, only stored, so they are returned
     * with a hit but never matched by a query.
     */
    public static final  Mapping MAPPING = MAPPING(
            DATA_FIELD("length").TYPE( Integer.class ),
            DATA_FIELD("language") ,
            DATA_FIELD("url") ,
            DATA_FIELD(CANONICALIZED_URL).NOT_ANALYZED(),
            DATA_FIELD("textTitle").ANALYZER(TEXT) ,
            DATA_FIELD("textContent").ANALYZER(TEXT).NOT_STORE(),

            DATA_FIELD("detectedMime"),
            DATA_FIELD("real_originator"),
            DATA_FIELD("urlstore_id"),
            DATA_FIELD("rawcontent").NOT_ANALYZED().NOT_INDEX().STORE(),
            DATA_FIELD("cleancontent").NOT_ANALYZED().NOT_INDEX().STORE(),

            DATA_FIELD("feedLinks"),
            DATA_FIELD("articles").ANALYZER(TEXT).NOT_STORE(),
            DATA_FIELD("comments").ANALYZER(TEXT).NOT_STORE(),
            DATA_FIELD("mfExtractors").ANALYZER(MICROFORMAT_LIST),
            DATA_FIELD("entities").NOT_STORE().TYPE(AnnotationList.class).ANALYZER(ANNOTATION_LIST),

            DATA_FIELD("timestamp").TYPE(Long.class),
            DATA_FIELD("site")
    );

    /**
     * Static and shared by every instance; cleanerInitialized lets later initHtmlCleaner calls
     * skip configuration, and serializer stays null until the first call.
     */
    private static HtmlCleaner cleaner = new HtmlCleaner();
    private static boolean cleanerInitialized = false;
    private static SimpleHtmlSerializer serializer;

    public static final String KEY_DELIMITER = "-";

    @Override
    public Mapping getMapping() {
        return MAPPING;
    }

    @Override
    public void setKey(ResourceVersion resVersion) {
        // Same layout as ResourceDocument: timestamp 1000 and key "abc" give "1000-abc", and
        // getKeyUrl and getKeyTimestamp split at the first "-".
        setKey(resVersion.getVersion().getTimestamp() + KEY_DELIMITER +resVersion.getKey());
    }

    public String getKeyUrl() {
        int index = getKey().indexOf(KEY_DELIMITER);
        return getKey().substring(index + 1);
    }

    public long getKeyTimestamp() {
        int index = getKey().indexOf(KEY_DELIMITER);
        return Long.parseLong(getKey().substring(0 , index));
    }

    @Override
    public void setValuesFrom(ResourceVersion resVersion) {
        super.setValuesFrom(resVersion);
        // Runs before the fields are filled, so the shared cleaner and serializer are configured
        // for any later cleanHtml call.
        initHtmlCleaner();
        setFieldValue("timestamp", resVersion.getVersion().getTimestamp());
        setFieldValue("site",HostNameReverser.getDomainPLDSafe(resVersion.getKey(),false));
        setFieldValue(CANONICALIZED_URL, resVersion.getKey());
        // Same text/html/xml substring test as MignifyResourceDocument, but here the body is
        // always decoded with the platform default charset.
        if(
            resVersion.getDetectedMime()!=null
            && ( resVersion.getDetectedMime().contains("text")
                || resVersion.getDetectedMime().contains("html")
                || resVersion.getDetectedMime().contains("xml") )
            && resVersion.getContent()!=null
        )
        {
            setFieldValue("rawcontent",
                    new String(resVersion.getContent()));
        }
    }

    public static void initHtmlCleaner(){
        if(!cleanerInitialized){
            CleanerProperties props = cleaner.getProperties();
            // Comments are dropped and script elements are pruned; the serializer is built from
            // these same properties after they are set.
            props.setOmitComments(true);
            props.setPruneTags("script");
            System.out.println("props.getPruneTags(): " + props.getPruneTags());
      
            serializer = new SimpleHtmlSerializer(cleaner.getProperties());
            
            cleanerInitialized = true;
        }
    }

    /**
     * Returns null when the content stream is null or reading it throws IOException. If
     * serializing fails, including when initHtmlCleaner never ran and serializer is still null,
     * the error is logged. The raw bytes, decoded with the default charset, are then returned
     * instead.
     */
    public static String cleanHtml(ResourceVersion resVersion){
        String cleanHtml = null;
        try {
            if(resVersion.getContentAsInputStream()!=null){
                TagNode cleaned = cleaner.clean(resVersion.getContentAsInputStream());
                StringWriter writer = new StringWriter();
                try {
                    serializer.write(cleaned, writer, "utf-8");
                    cleanHtml = writer.toString();
                } catch (Exception ex) {
                    Logger.getLogger(ResourceWContentDocument.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage());
                    cleanHtml = new String(resVersion.getContent());
                }
            }

        } catch (IOException ex) {
            Logger.getLogger(ResourceWContentDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
        return cleanHtml;
    }


}
