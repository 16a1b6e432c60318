/*
 * Supplies the same seven coprocessors as the non-daily composite, with
 * PutMaterializationCoProcessor appended last. It comes after SimilarityDeduplicationCoProcessor,
 * which writes the meta:resourcePointer values that the export skips.
 */
package net.alribex.coprocessor;

import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.CoProcessor;
import net.alribex.hbase.CompositeCoProcessor;

public class TiscaliCoProcessorDaily extends CompositeCoProcessor {

    @Override
    public List<CoProcessor> getCoProcessors() {
        List<CoProcessor> processors = new ArrayList<CoProcessor>();
        processors.add(new RemoveOlderVersionsCoProcessor());
        processors.add(new RemoveWorseStatusCodeCoProcessor());
        processors.add(new OnlyKeepMostRecentCoProcessor());
        processors.add(new SimilarityDeduplicationCoProcessor());
        processors.add(new StatusChangeCoProcessor());
        processors.add(new CrawlIdUniqueCoProcessor());
        processors.add(new IngestionUniqueCoProcessor());
        // Needs the job's ingestion name in the configuration, because its configure throws when
        // that name is empty.
        processors.add(new PutMaterializationCoProcessor());

        return processors;
    }
}
