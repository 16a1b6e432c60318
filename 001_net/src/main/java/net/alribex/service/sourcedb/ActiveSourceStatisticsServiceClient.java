/*
 * Deprecated client that reads the source statistics of one cluster and collection over HTTP, and
 * reshapes histograms into buckets of roughly equal weight. Each getter sends a GET with JSON
 * headers to a path under statisticsBase(), blocks for the response, and decodes the body with
 * convertFromJson. A blank body gives -1 for counts and null for maps and dates. Exceptions are
 * passed to handleError, and if it returns, the same fallback values apply. The static
 * equiHeightHistogram cuts a histogram with getPartitions, then keeps splitting its heaviest
 * bucket in two until it has the requested number of buckets or none can be split.
 */
package net.alribex.service.sourcedb;

import com.ning.http.client.AsyncCompletionHandlerBase;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Response;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.alribex.service.AbstractRestClient;
import net.alribex.service.sourcedb.api.SourceState;

@Deprecated
public class ActiveSourceStatisticsServiceClient extends AbstractRestClient {

    /**
     * An inclusive key interval [start, end] used as a histogram bucket, ordered by start and then
     * by end so it can key a TreeMap. getPartitions finishes setting start and end before putting
     * a Range into a map, because changing a key already inside a TreeMap would break the map's
     * ordering.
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
         * A bucket covering a single key (start == end) cannot be divided further, and
         * equiHeightHistogram skips it.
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
            int comp = Long.compare(this.start, o.start);
            if(comp!=0) return comp;
            return Long.compare(this.end, o.end);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Range other = (Range) obj;
            if (end != other.end)
                return false;
            if (start != other.start)
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "Range [start=" + start + ", end=" + end + "]";
        }

    }

    /**
     * These subclasses fix the generic key and value types in a class definition, so a decoder
     * given only the Class object can still see the Integer/Long or Long/Long type arguments.
     */
    public static class IntLongMap extends HashMap<Integer, Long> {
    };

    public static class LongLongMap extends HashMap<Long, Long> {
    };

    private final PostCallHandler postCallHandler;

    private final String baseUrl, cluster, collection;

    public ActiveSourceStatisticsServiceClient(String baseUrl, String cluster, String collection) {
        super(false);
        this.baseUrl = baseUrl;
        this.cluster = cluster;
        this.collection = collection;
        this.postCallHandler = new PostCallHandler();
    }

    public long getTotalCount() {
        try {
            final ListenableFuture<Response> future = asyncHttpClient.prepareGet(statisticsBase() + "/numSources").setHeader("Accept", "application/json").setHeader("Content-Type", "application/json")
                .execute(new AsyncCompletionHandlerBase());
            // future.get() waits until the whole response arrives, so every getter here is
            // synchronous even though the client is asynchronous.
            String result = future.get().getResponseBody();
            if (result == null || (result.trim()).isEmpty())
                return -1;
            return convertFromJson(result, Long.class);
        } catch (Exception e) {
            handleError(e);
        }
        return -1;
    }

    public long getTotalCountWithWrapper() {
        try {
            final ListenableFuture<Response> future = asyncHttpClient.prepareGet(statisticsBase() + "/numSourcesWithWrapper").setHeader("Accept", "application/json").setHeader("Content-Type", "application/json")
                .execute(new AsyncCompletionHandlerBase());
            String result = future.get().getResponseBody();
            if (result == null || (result.trim()).isEmpty())
                return -1;
            return convertFromJson(result, Long.class);
        } catch (Exception e) {
            handleError(e);
        }
        return -1;
    }

    public long getCountWithStatus(SourceState cycle) {
        try {
            final ListenableFuture<Response> future = asyncHttpClient.prepareGet(statisticsBase() + "/cycleCounts").setHeader("Accept", "application/json").setHeader("Content-Type", "application/json")
                .execute(new AsyncCompletionHandlerBase());
            String result = future.get().getResponseBody();
            if (result == null || (result.trim()).isEmpty())
                return -1;
            // The body maps each state name to a count, and cycle.name() selects the entry. The
            // cast expects the decoder to produce Integer values. A state missing from the map
            // counts as 0, whereas a blank body gives -1.
            Integer count = (Integer) convertFromJson(result, Map.class).get(cycle.name());
            return count != null ? count : 0;
        } catch (Exception e) {
            handleError(e);
        }
        return -1;
    }

    public SortedMap<Long, Long> getDiscoveryTimeHistogram() {
        try {
            final ListenableFuture<Response> future = asyncHttpClient.prepareGet(statisticsBase() + "/discoveryCounts").setHeader("Accept", "application/json").setHeader("Content-Type", "application/json")
                .execute(new AsyncCompletionHandlerBase());
            String result = future.get().getResponseBody();
            if (result == null || (result.trim()).isEmpty())
                return null;
            // Copying into a TreeMap orders the histogram by its numeric keys, which
            // equiHeightHistogram also does before cutting it into buckets.
            return new TreeMap<>(convertFromJson(result, LongLongMap.class));
        } catch (Exception e) {
            handleError(e);
        }
        return null;
    }

    public SortedMap<Long, Long> getRefreshRateHistogram() {
        try {
            final ListenableFuture<Response> future = asyncHttpClient.prepareGet(statisticsBase() + "/refreshCounts").setHeader("Accept", "application/json").setHeader("Content-Type", "application/json")
                .execute(new AsyncCompletionHandlerBase());
            String result = future.get().getResponseBody();
            if (result == null || (result.trim()).isEmpty())
                return null;
            return new TreeMap<>(convertFromJson(result, LongLongMap.class));
        } catch (Exception e) {
            handleError(e);
        }
        return null;
    }

    public SortedMap<Long, Long> getForcedCrawlDates() {
        try {
            final ListenableFuture<Response> future = asyncHttpClient.prepareGet(statisticsBase() + "/forcedCrawlCounts").setHeader("Accept", "application/json").setHeader("Content-Type", "application/json")
                .execute(new AsyncCompletionHandlerBase());
            String result = future.get().getResponseBody();
            if (result == null || (result.trim()).isEmpty())
                return null;
            return new TreeMap<>(convertFromJson(result, LongLongMap.class));
        } catch (Exception e) {
            handleError(e);
        }
        return null;
    }

    public SortedMap<Integer, Long> getWindowSizeHistogram() {
        try {
            final ListenableFuture<Response> future = asyncHttpClient.prepareGet(statisticsBase() + "/windowSizeHistogram").setHeader("Accept", "application/json").setHeader("Content-Type", "application/json")
                .execute(new AsyncCompletionHandlerBase());
            String result = future.get().getResponseBody();
            if (result == null || (result.trim()).isEmpty())
                return null;
            return new TreeMap<>(convertFromJson(result, IntLongMap.class));
        } catch (Exception e) {
            handleError(e);
        }
        return null;
    }

    public Date getUpdateDate() {
        try {
            final ListenableFuture<Response> future = asyncHttpClient.prepareGet(statisticsBase() + "/updateDate").setHeader("Accept", "application/json").setHeader("Content-Type", "application/json")
                .execute(new AsyncCompletionHandlerBase());
            String result = future.get().getResponseBody();
            if (result == null || (result.trim()).isEmpty())
                return null;
            return convertFromJson(result, Date.class);
        } catch (Exception e) {
            handleError(e);
        }
        return null;
    }

    public String statisticsBase() {
        // For example, base B, cluster c and collection x give B/sourcedb/c/x/statistics.
        return baseUrl + "/sourcedb/" + cluster + "/" + collection + "/statistics";
    }

    /**
     * original maps each key to its count. The first pass asks getPartitions for numBuckets
     * pieces, but that pass can return fewer, because a bucket may close early and key 0 always
     * gets its own bucket. The loop below then splits buckets until the count is reached.
     */
    public static SortedMap<Range, Long> equiHeightHistogram(final Map<Long, Long> original, final int numBuckets) {
        SortedMap<Long, Long> sortedHistogram = new TreeMap<Long, Long>(original);
        SortedMap<Range, Long> result = new TreeMap<Range, Long>();
        result.putAll(getPartitions(sortedHistogram, numBuckets));

        // Holds the bucket count from the previous round, so the loop can tell when a split failed
        // to change the number of buckets.
        long resultBuckets = result.size();
        // keep splitting the heaviest splittable bucket in two until enough buckets exist
        while (result.size() < numBuckets) {

            Range largestSplitRange = null;
            long largestSplitValue = 0;
            for (Range range : result.keySet()) {
                // A bucket qualifies only if it covers more than two histogram keys; end + 1 makes
                // the inclusive end key part of the subMap view. For example, [3,7] over keys 3, 5
                // and 7 has three keys and qualifies, but [3,5] over keys 3 and 5 does not.
                if (!range.isSplitable() || sortedHistogram.subMap(range.getStart(), range.getEnd() + 1).size() <= 2)
                    continue;
                if (result.get(range) == null)
                    continue;
                long splitValue = result.get(range);
                // Picks the bucket with the largest total count. Because the comparison is strict,
                // ties keep the first bucket in Range order.
                if (largestSplitRange == null || largestSplitValue < splitValue) {
                    largestSplitRange = range;
                    largestSplitValue = splitValue;
                }
            }
            // No bucket can be split, so fewer than numBuckets buckets are returned.
            if (largestSplitRange == null) {
                break;
            }

            result.remove(largestSplitRange);
            // The chosen bucket's own keys are partitioned again into two pieces, and the new
            // Ranges take its place in the result.
            result.putAll(getPartitions(sortedHistogram.subMap(largestSplitRange.getStart(), largestSplitRange.getEnd() + 1), 2));

            // If the number of buckets did not change, the next round would face the same choice
            // again, so the loop stops instead of repeating it.
            if (resultBuckets == result.size()) {
                break;
            }
            resultBuckets = result.size();
        }
        return result;
    }

    /**
     * Walks the keys in ascending order, adding counts to the open bucket and closing it by the
     * rule below. The target is the total count divided by numPartitions, rounded down, and
     * numPartitions must be nonzero. For example, keys 1 to 4 with counts 5, 1, 1, 5 and two
     * partitions give a target of 6, and the result is [1,2]=6 and [3,4]=6.
     */
    private static SortedMap<Range, Long> getPartitions(SortedMap<Long, Long> original, int numPartitions) {
        long total = 0;
        for (Number i : original.values()) {
            total += i.longValue();
        }
        long bucketSize = total / numPartitions;
        SortedMap<Range, Long> finalBuckets = new TreeMap<Range, Long>();
        Range currentRange = null;
        long currentCount = 0;
        for (Map.Entry<Long, Long> pair : original.entrySet()) {
            // Key 0 always becomes its own [0,0] bucket and is never merged into a neighbour. The
            // open bucket stays open across it, so a Range may span key 0 without counting it.
            if (pair.getKey() == 0) {
                Range zeroRange = new Range();
                zeroRange.setStart(0);
                zeroRange.setEnd(0);
                finalBuckets.put(zeroRange, pair.getValue());
                continue;
            }
            long count = pair.getValue();
            // Close the bucket once it reaches the target, or early when the next count is larger
            // than the current bucket and would push it past the target.
            if ((currentCount > 0 && currentCount >= bucketSize) || (currentCount > 0 && currentCount + count > bucketSize && count > currentCount)) {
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
        // The last open bucket is kept only if its count is positive, so a run of zero-count keys
        // at the end is dropped.
        if (currentRange != null && currentCount > 0)
            finalBuckets.put(currentRange, currentCount);

        return finalBuckets;
    }

}
