/*
 * Declares one operation that merges per-version extraction results into a single result.
 */
package net.alribex.extractor;

import java.util.Map;

import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.Version;

public interface AggregatesResultsOfVersions {
    public ExtractionResult aggregateResultVersions(Map<Version,ExtractionResult> versionResults);
}
