/*
 * Supplies CompositeCoProcessor with seven new coprocessors in a fixed list order. Version
 * filtering comes first, then deduplication and status-change flagging, then uniqueness checks.
 * Each call builds new instances.
 */
package net.alribex.coprocessor;

import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.CoProcessor;
import net.alribex.hbase.CompositeCoProcessor;

public class TiscaliCoProcessor extends CompositeCoProcessor {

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

        return processors;
    }
}
