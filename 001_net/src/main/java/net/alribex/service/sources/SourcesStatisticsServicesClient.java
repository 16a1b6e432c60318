/*
 * Client for statistics about sources, kept per cluster and collection. Each getter fetches one
 * JSON value from a sub-path under the statistics URI and binds it to a concrete type. The static
 * equiHeightHistogram regroups a key-to-count histogram into contiguous key ranges of roughly
 * equal total count. It first calls getPartitions, then repeatedly halves the heaviest range until
 * the bucket count is reached or nothing more can be split. Range is the ordered key of those
 * buckets, and the small map subclasses are the target types for the JSON responses.
 */
package net.alribex.service.sources;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.sourcedb.api.SourceState;

public class SourcesStatisticsServicesClient extends AbstractRestJAXBClient implements SourcesStatisticsService {

    public final static String BASE_PATH = "/sourcedb";
    /**
     * baseUri joins this to BASE_PATH, and every getter passes the cluster and collection names in
     * the same order as the {cluster} and {collection} placeholders.
     */
    public final static String STATISTICS_BASE_PATH = "/{cluster}/{collection}/statistics";

    public final static String TOTAL_COUNT_PATH = "/numSources";
    public final static String TOTAL_WRAPPER_PATH = "/numSourcesWithWrapper";
    public final static String CYCLE_PATH = "/cycleCounts";
    public final static String REFRESH_PATH = "/refreshCounts";
    public final static String DISCOVERY_PATH = "/discoveryCounts";
    public final static String FORCED_PATH = "/forcedCrawlCounts";
    public final static String LAST_UPDATE_PATH = "/updateDate";

    public final static String WINDOW_SIZES_PATH = "/windowSizeHistogram";

    @Override
    public long getTotalCount(String clusterName, String collectionName) {
        // The Long response is unboxed to a primitive long, so a null response throws
        // NullPointerException here.
        return this.doGetJson(Long.class, TOTAL_COUNT_PATH, clusterName, collectionName);
    }

   @Override
   public long getTotalCountWithWrapper(String clusterName, String collectionName){
        return this.doGetJson(Long.class, TOTAL_WRAPPER_PATH, clusterName, collectionName);
   }

    @Override
    public Map<SourceState, Long> getNumberByCycle(String clusterName, String collectionName) {
        return this.doGetJson(StateLongMap.class, CYCLE_PATH, clusterName, collectionName);
    }

   @Override
    public SortedMap<Long, Long> getDiscoveryTimeHistogram(String clusterName, String collectionName) {
        // LongLongMap extends TreeMap, so the returned histogram is already ordered by key, as the
        // SortedMap return type promises.
        return this.doGetJson(LongLongMap.class, DISCOVERY_PATH, clusterName, collectionName);
    }

    @Override
    public SortedMap<Long, Long> getRefreshRateHistogram(String clusterName, String collectionName) {
        return this.doGetJson(LongLongMap.class, REFRESH_PATH, clusterName, collectionName);
    }

    @Override
    public SortedMap<Long, Long> getForcedCrawlDates(String clusterName, String collectionName) {
        return this.doGetJson(LongLongMap.class, FORCED_PATH, clusterName, collectionName);
    }
   
    @Override
    public Date getStatisticsUpdateDate(String clusterName, String collectionName) {
        return this.doGetJson(Date.class, LAST_UPDATE_PATH ,clusterName,collectionName);
    }

    @Override
    public Map<Integer, Long> getWindowSizeHistogram(String clusterName, String collectionName) {
        return this.doGetJson(IntLongMap.class, WINDOW_SIZES_PATH, clusterName, collectionName);
    }

    @Override
    protected boolean isJacksonActivated(){
        return true;
    }

    @Override
    protected String baseUri() {
        return BASE_PATH + STATISTICS_BASE_PATH;
    }

    @Override
    protected JAXBContext getJAXBContext() {
        return DEFAULT_JAXB_CONEXT;
    }

    /**
     * Copies the input into a TreeMap so keys are walked in ascending order. numBuckets must be
     * positive: zero makes getPartitions divide by zero and throw ArithmeticException. An empty
     * input gives an empty result.
     */
    public static SortedMap<Range, Long> equiHeightHistogram(Map<Long, Long> original, int numBuckets) {
        SortedMap<Long, Long> sortedHistogram = new TreeMap<Long, Long>(original);

        SortedMap<Range, Long> result = new TreeMap<Range, Long>();
        // Example: counts {1:5, 2:1, 3:1, 4:1} with numBuckets 4 give total 8 and bucketSize 2.
        // getPartitions returns [1,1]=5, [2,3]=2 and [4,4]=1, and none of these covers more than
        // two keys, so the loop below stops with three ranges.
        result.putAll(getPartitions(sortedHistogram, numBuckets));

        // Holds the size after the previous round, so the loop ends when a split replaces a range
        // with just one range and the count stops growing.
        long resultBuckets = result.size();
        while (result.size() < numBuckets) {
            Range largestSplitRange = null;
            long largestSplitValue = 0;
            // Chooses the heaviest range that has start different from end and covers more than
            // two histogram keys (end inclusive). A range spanning exactly two keys is never
            // split.
            for (Range range : result.keySet()) {
                if (range.isSplitable()
                        && sortedHistogram.subMap(range.getStart(), range.getEnd() + 1).size() > 2
                        && result.get(range) != null) {
                    long splitValue = result.get(range);
                    if (largestSplitRange == null || largestSplitValue < splitValue) {
                        largestSplitRange = range;
                        largestSplitValue = splitValue;
                    }
                }
            }

            // No candidate is left, so the result may hold fewer than numBuckets ranges.
            if (largestSplitRange == null)
                break;

            //Split this range
            result.remove(largestSplitRange);
            // The end + 1 bound makes the range's end key inclusive; only that slice is
            // repartitioned, aiming for two ranges.
            result.putAll(getPartitions(sortedHistogram.subMap(largestSplitRange.getStart(), largestSplitRange.getEnd() + 1), 2));
            if (resultBuckets == result.size()) {
                break;
            }
            resultBuckets = result.size();
        }

        return result;
    }

    /**
     * Walks the keys in order and closes a range once its count reaches total / numPartitions,
     * or when adding the next key would overflow it and that key is heavier than the range so far.
     * With counts 1,1,1,5 and two partitions (bucketSize 4), the first three keys form one range
     * (3) and the last key forms another (5). The number of ranges can differ from numPartitions.
     */
    private static SortedMap<Range, Long> getPartitions(SortedMap<Long, Long> original, int numPartitions) {
        long total = 0;
        for (Number count : original.values()) {
            total += count.longValue();
        }
        // Integer division. When total is below numPartitions this is 0, and then any open range
        // closes at the next key, giving one range per key.
        long bucketSize = total / numPartitions;

        SortedMap<Range, Long> finalBuckets = new TreeMap<Range, Long>();

        Range currentRange = null;
        long currentCount = 0;
        for (Map.Entry<Long, Long> pair : original.entrySet()) {
            // Key 0 always gets its own [0,0] range with its count. It neither joins nor closes
            // the running range, though its count is included in total.
            if (pair.getKey() == 0) {
                Range zeroRange = new Range();
                zeroRange.setStart(0);
                zeroRange.setEnd(0);
                finalBuckets.put(zeroRange, pair.getValue());
            } else {
                long count = pair.getValue();
                if ((currentCount > 0 && currentCount >= bucketSize)
                        || (currentCount > 0
                        && (currentCount + count) > bucketSize
                        && count > currentCount)) {
                    //New bucket
                    finalBuckets.put(currentRange, currentCount);
                    currentRange = null;
                }
                if (currentRange == null) {
                    currentRange = new Range();
                    currentRange.setStart(pair.getKey());
                    currentCount = 0;
                }
                currentCount += pair.getValue();
                currentRange.setEnd(pair.getKey());
            }
        }

        // Flushes the range still open after the last key.
        if (currentRange != null && currentCount > 0) {
            finalBuckets.put(currentRange, currentCount);
        }
        return finalBuckets;
    }

    /**
     * An inclusive [start, end] key interval. compareTo orders by start then end, consistent with
     * equals and hashCode, so Range works as a TreeMap key.
     */
    public static class Range implements Comparable<Range> {

        long start, end;

        public void setStart(long start) {
            this.start = start;
        }

        public void setEnd(long end) {
            this.end = end;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        /**
         * A single-key range, where start equals end, cannot be split further.
         */
        public boolean isSplitable() {
            return start != end;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (end ^ (end >>> 32));
            result = prime * result + (int) (start ^ (start >>> 32));
            return result;
        }

        @Override
        public int compareTo(Range o) {
            int comp = Long.compare(start, o.start);

            if (comp != 0) {
                return comp;
            } else {
                return Long.compare(end, o.end);
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Range other = (Range) obj;
            if (end != other.end) {
                return false;
            }
            if (start != other.start) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Range [start=" + start + ", end=" + end + "]";
        }
    }
    
    /**
     * These subclasses fix their key and value types in their declarations, giving doGetJson a
     * concrete class to bind each JSON response to.
     */
    public static class StateLongMap extends HashMap<SourceState, Long>{}
    
    public static class LongLongMap extends TreeMap<Long, Long>{}
    
    public static class IntLongMap extends HashMap<Integer, Long>{}
    
    public static class StringLongMap extends HashMap<String, Long>{}
}
