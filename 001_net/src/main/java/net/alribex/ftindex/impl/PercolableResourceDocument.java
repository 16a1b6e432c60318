/*
 * Extends the StandardResourceDocument mapping with a Long simHash field, and returns false from
 * versioned() so keys carry no version timestamp.
 */
package net.alribex.ftindex.impl;

import net.alribex.ftindex.FTDocument;

public class PercolableResourceDocument extends StandardResourceDocument {

    public static FTDocument.Mapping MAPPING = EXTEND_MAPPING( StandardResourceDocument.MAPPING,
            DATA_FIELD("simHash").TYPE( Long.class ) );

    @Override
    public Mapping getMapping(){
        return MAPPING;    
    }

    @Override
    protected boolean versioned(){
        return false;
    }

}
