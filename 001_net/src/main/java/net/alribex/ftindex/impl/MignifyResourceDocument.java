/*
 * Extends the shared resource mapping with full-text, microformat, raw content and short text
 * fields, and fills them from a ResourceVersion. setValuesFrom runs the parent copy first. It then
 * stores the decoded raw body for text-like MIME types and the first 250 characters of the
 * baseline textContent qualifier. readResVersionTextContent decodes the body, using the baseline
 * textEncoding qualifier when one is present.
 */
package net.alribex.ftindex.impl;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.indexing.Analysis;
import net.alribex.ftindex.indexing.Analyzer;
import net.alribex.hbase.NotFoundException;
import net.alribex.hbase.ResourceVersion;

public class MignifyResourceDocument extends AbstractResourceDocument{


    public static final String TEXT_ENCODING_FIELD = "textEncoding";
    public static final String SHORT_TEXT_CONTENT_FIELD = "shortTextContent";
    public static final String RAW_CONTENT_FIELD = "rawContent";

    public static final Analyzer MICROFORMAT_LIST = Analysis.CUSTOM("microformatList", Analysis.WHITESPACE , NO_TOKEN_FILTER, NO_CHAR_FILTER);

    /**
     * textContent is indexed but not stored, while rawContent and shortTextContent are stored
     * only, so they come back with hits but cannot be searched.
     */
    public static final  Mapping MAPPING = EXTEND_MAPPING( AbstractResourceDocument.MAPPING,
            DATA_FIELD("textContent").ANALYZER(TEXT).NOT_STORE() ,
            DATA_FIELD("mfExtractors").ANALYZER(MICROFORMAT_LIST).STORE(),
            DATA_FIELD(RAW_CONTENT_FIELD).NOT_ANALYZED().NOT_INDEX().STORE(),
            DATA_FIELD(SHORT_TEXT_CONTENT_FIELD).NOT_ANALYZED().NOT_INDEX().STORE()
         );

    @Override
    public Mapping getMapping() {
        return MAPPING;
    }

    @Override
    public void setValuesFrom( ResourceVersion resVersion ) {
        super.setValuesFrom(resVersion);
        // A substring test: "application/xhtml+xml" passes through "html", while "image/png"
        // fails; content must also be non-null before readResVersionTextContent decodes it.
        if(
            resVersion.getDetectedMime()!=null
            && ( resVersion.getDetectedMime().contains("text")
                || resVersion.getDetectedMime().contains("html")
                || resVersion.getDetectedMime().contains("xml") )
            && resVersion.getContent()!=null
        )
        {
            setFieldValue(RAW_CONTENT_FIELD,
                    readResVersionTextContent(resVersion));
        }
        String shortTextContent = resVersion.getQualifierValue("baseline", "textContent");
        if(shortTextContent != null){
            // Caps the text at 250 characters: a 400-character text keeps its first 250, and a
            // 100-character text is kept whole.
            int limit = shortTextContent.length()>=250?250:shortTextContent.length();
            setFieldValue(SHORT_TEXT_CONTENT_FIELD, shortTextContent.substring(0, limit));
        }
    }

    public static String readResVersionTextContent(ResourceVersion resVersion){
        try {
            String encoding = resVersion.getQualifierValue("baseline", "textEncoding");
            // Without an encoding qualifier, the bytes are decoded with the platform default
            // charset. The same default decoding below is used when the named charset is
            // unsupported (which is logged) or when a NotFoundException is thrown.
            return encoding != null ? new String(resVersion.getContent(), encoding) : new String(resVersion.getContent());
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(MignifyResourceDocument.class.getName()).log(Level.WARNING, ex.getLocalizedMessage());
        } catch (NotFoundException ex) {
        }

        return new String(resVersion.getContent());
    }

}
