/*
 * Extends the StandardResourceDocument mapping with two more data fields, titleConcatContent and
 * mainContent, and getMapping returns that extended mapping.
 */
package net.alribex.ftindex.impl;

import net.alribex.ftindex.FTDocument;

public class DopaResourceDocument extends StandardResourceDocument {

    private static final String MAIN_CONTENT = "mainContent";
    private static final String TITLE_CONCAT_CONTENT = "titleConcatContent";

    public static final Mapping MAPPING = EXTEND_MAPPING( StandardResourceDocument.MAPPING,
            DATA_FIELD(TITLE_CONCAT_CONTENT),
            DATA_FIELD(MAIN_CONTENT) );

    @Override
    public Mapping getMapping(){
        return MAPPING;
    }
}
