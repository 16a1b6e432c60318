package net.alribex.extractor;

import net.alribex.hbase.Resource;

/**
 * The Interface SpecialResourceExtractor.
 * 
 * use that interface instead of extractor to handle all the versions
 */
public interface SpecialResourceExtractor {

    /**
     * Implementers receive the whole resource; Extractor.extract returns no per-version results
     * for them.
     */
    public void extractSpecial(Resource resource) throws ExtractionException;
}
