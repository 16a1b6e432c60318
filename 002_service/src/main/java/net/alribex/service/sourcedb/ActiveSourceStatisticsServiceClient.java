/*
 * Read-only client for the statistics endpoint under
 * baseUrl/sourcedb/cluster/collection/statistics. Each getter sends a GET, waits for the body and
 * parses it as JSON. When the body is blank or the call fails, count getters return -1 and the
 * others return null. Histogram getters copy the parsed map into a TreeMap so the keys come out in
 * ascending order. The static equiHeightHistogram regroups a key-to-count histogram into ranges of
 * roughly equal totals: getPartitions does a greedy first pass, and the loop then splits the
 * largest buckets in two.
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
	 * Inclusive span of histogram keys, used as a TreeMap key; compareTo orders ranges by start
	 * and then by end, so buckets iterate from left to right.
	 */
	public static class Range implements Comparable<Range> {
		long start;

		long end;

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
		 * A single-key range such as [0,0] cannot be split; equiHeightHistogram also requires more
		 * than two keys inside a range before it splits one.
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
			// Orders by start, then by end.
			int comp = Long.compare(start, o.start);
			if (comp != 0) {
				return comp;
			}
			return Long.compare(end, o.end);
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
	 * JSON object keys arrive as strings. This concrete subclass carries the Long key and value
	 * types at runtime for convertFromJson, which a raw HashMap class literal cannot do because of
	 * erasure.
	 */
	@SuppressWarnings("serial")
	public static class LongLongMap extends HashMap<Long, Long> {
	}

	// Dummy class to ensure deser to int
	@SuppressWarnings("serial")
	public static class IntLongMap extends HashMap<Integer, Long> {
	}

	/**
	 * Passes false to the superclass and installs no signature calculator, so requests from this
	 * client are not signed.
	 */
	public ActiveSourceStatisticsServiceClient(final String baseUrl,
			final String cluster, String collection) {
		super(false);
		this.baseUrl = baseUrl;
		this.cluster = cluster;
		this.collection = collection;
		postCallHandler = new PostCallHandler();
	}

	private final PostCallHandler postCallHandler;

	private final String baseUrl;

	private final String cluster;

	private final String collection;

	/**
	 * Count all of the sources in the collection
	 */
	public long getTotalCount() {
		try {
			ListenableFuture<Response> future = asyncHttpClient
					.prepareGet(statisticsBase() + "/numSources")
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.execute(new AsyncCompletionHandlerBase());
			String result = future.get().getResponseBody();
			// -1 is the result both for a blank body and, in the catch, for any failure.
			if (result == null || result.trim().isEmpty()) {
				return -1;
			} else {
				return convertFromJson(result, Long.class);
			}
		} catch (Exception e) {
			handleError(e);
			return -1;
		}
	}

	/**
	 * Count all of the sources with a wrapper in the collection
	 */
	public long getTotalCountWithWrapper() {
		try {
			ListenableFuture<Response> future = asyncHttpClient
					.prepareGet(statisticsBase() + "/numSourcesWithWrapper")
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.execute(new AsyncCompletionHandlerBase());
			String result = future.get().getResponseBody();
			if (result == null || result.trim().isEmpty()) {
				return -1;
			} else {
				return convertFromJson(result, Long.class);
			}
		} catch (Exception e) {
			handleError(e);
			return -1;
		}
	}

	/**
	 * count all of the sources with a given status in the collection
	 */
	public long getCountWithStatus(SourceState cycle) {
		try {
			ListenableFuture<Response> future = asyncHttpClient
					.prepareGet(statisticsBase() + "/cycleCounts")
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.execute(new AsyncCompletionHandlerBase());
			String result = future.get().getResponseBody();
			if (result == null || result.trim().isEmpty()) {
				return -1;
			} else {
				// The whole state-to-count map is fetched and looked up by the enum constant's
				// name; the value is cast to Integer and widened. A state missing from the map
				// gives 0, while a blank body gives -1.
				Integer prev = (Integer) convertFromJson(result, Map.class)
						.get(cycle.name());
				return prev != null ? prev : 0L;
			}
		} catch (Exception e) {
			handleError(e);
			return -1;
		}
	}

	/**
	 * Return a histogram for the discovery time of all sources
	 */
	public SortedMap<Long, Long> getDiscoveryTimeHistogram() {
		try {
			ListenableFuture<Response> future = asyncHttpClient
					.prepareGet(statisticsBase() + "/discoveryCounts")
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.execute(new AsyncCompletionHandlerBase());
			String result = future.get().getResponseBody();
			if (result == null || result.trim().isEmpty()) {
				return null;
			} else {
				// LongLongMap reads the JSON keys as Long, as in the other histograms.
				Map<Long, Long> longlongResult = convertFromJson(result,
						LongLongMap.class);
				// Copying into a TreeMap sorts the histogram by key in ascending order.
				return new TreeMap<>(longlongResult);
			}
		} catch (Exception e) {
			handleError(e);
			return null;
		}
	}

	/**
	 * Return a histogram for the refresh rate of all sources
	 */
	public SortedMap<Long, Long> getRefreshRateHistogram() {
		try {
			ListenableFuture<Response> future = asyncHttpClient
					.prepareGet(statisticsBase() + "/refreshCounts")
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.execute(new AsyncCompletionHandlerBase());
			String result = future.get().getResponseBody();
			if (result == null || result.trim().isEmpty()) {
				return null;
			} else {
				LongLongMap longlongResult = convertFromJson(result,
						LongLongMap.class);
				return new TreeMap<>(longlongResult);
			}
		} catch (Exception e) {
			handleError(e);
			return null;
		}
	}

	/**
	 * The forced crawls dates histogram
	 */
	public SortedMap<Long, Long> getForcedCrawlDates() {
		try {
			ListenableFuture<Response> future = asyncHttpClient
					.prepareGet(statisticsBase() + "/forcedCrawlCounts")
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.execute(new AsyncCompletionHandlerBase());
			String result = future.get().getResponseBody();
			if (result == null || result.trim().isEmpty()) {
				return null;
			} else {
				LongLongMap longlongResult = convertFromJson(result,
						LongLongMap.class);
				return new TreeMap<>(longlongResult);
			}
		} catch (Exception e) {
			handleError(e);
			return null;
		}
	}

	/**
	 * The crawl window size histogram
	 */
	public SortedMap<Integer, Long> getWindowSizeHistogram() {
		try {
			ListenableFuture<Response> future = asyncHttpClient
					.prepareGet(statisticsBase() + "/windowSizeHistogram")
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.execute(new AsyncCompletionHandlerBase());
			String result = future.get().getResponseBody();
			if (result == null || result.trim().isEmpty()) {
				return null;
			} else {
				// IntLongMap makes the keys deserialize as Integer, to match the
				// SortedMap<Integer, Long> return type.
				IntLongMap intlongResult = convertFromJson(result, IntLongMap.class);
				return new TreeMap<>(intlongResult);
			}
		} catch (Exception e) {
			handleError(e);
			return null;
		}
	}

	/**
	 * The update date of the statistics
	 */
	public Date getUpdateDate() {
		try {
			ListenableFuture<Response> future = asyncHttpClient
					.prepareGet(statisticsBase() + "/updateDate")
					.setHeader("Accept", "application/json")
					.setHeader("Content-Type", "application/json")
					.execute(new AsyncCompletionHandlerBase());
			String result = future.get().getResponseBody();
			if (result == null || result.trim().isEmpty()) {
				return null;
			} else {
				// The update date is parsed from the JSON body as a Date.
				return convertFromJson(result, Date.class);
			}
		} catch (Exception e) {
			handleError(e);
			return null;
		}
	}

	public String statisticsBase() {
		return baseUrl + "/sourcedb" + "/" + cluster + "/" + collection
				+ "/statistics";
	}

	/**
	 * Example: counts {1:1, 2:1, 3:1, 4:10} with numBuckets 3 first give [1,3]=3 and [4,4]=10.
	 * That is too few buckets, so [1,3] is split in two, which yields [1,1], [2,2] and [3,3]. The
	 * result has four buckets, so it can hold more buckets than were asked for.
	 */
	public static SortedMap<Range, Long> equiHeightHistogram(
			Map<Long, Long> original, int numBuckets) {
		// A sorted copy lets subMap pick out the keys inside a Range, and lets getPartitions walk
		// the keys in ascending order.
		SortedMap<Long, Long> sortedHistogram = new TreeMap<Long, Long>(original);
		SortedMap<Range, Long> result = new TreeMap<>();
		result.putAll(getPartitions(sortedHistogram, numBuckets));
		long resultBuckets = result.size();
		while (result.size() < numBuckets) {
			Range largestSplitRange = null;
			long largestSplitValue = 0;
			for (Map.Entry<Range, Long> entry : result.entrySet()) {
				// A bucket qualifies when its span covers more than two keys; passing end + 1
				// makes subMap include end. Among qualifying buckets, the one with the largest
				// count is chosen.
				if (entry.getKey().isSplitable()
						&& sortedHistogram.subMap(entry.getKey().getStart(),
								entry.getKey().getEnd() + 1).size() > 2
						&& result.get(entry.getKey()) != null) {
					long splitValue = result.get(entry.getKey());
					if (largestSplitRange == null
							|| largestSplitValue < splitValue) {
						largestSplitRange = entry.getKey();
						largestSplitValue = splitValue;
					}
				}
			}
			// No bucket can be split, so the result keeps fewer buckets than requested.
			if (largestSplitRange == null) {
				break;
			} else {
				result.remove(largestSplitRange);
				// The chosen bucket is replaced by a two-way partition of its own sub-histogram.
				result.putAll(getPartitions(
						sortedHistogram.subMap(largestSplitRange.getStart(),
								largestSplitRange.getEnd() + 1), 2));
				// If the split did not increase the bucket count, looping again would select the
				// same bucket forever, so the loop stops.
				if (resultBuckets == result.size()) {
					break;
				}
				resultBuckets = result.size();
			}
		}
		return result;
	}

	/**
	 * Greedily gathers ascending keys into buckets until each reaches total / numPartitions.
	 * Example: {0:5, 1:4, 2:3, 3:2, 4:1} with 2 partitions gives a target of 7, so the result is
	 * [0,0]=5, [1,2]=7 and [3,4]=3. An empty map returns no buckets, and a numPartitions of 0
	 * throws ArithmeticException at the division.
	 */
	private static SortedMap<Range, Long> getPartitions(
			SortedMap<Long, Long> original, int numPartitions) {
		long total = 0;
		for (Number count : original.values()) {
			total += count.longValue();
		}
		// Integer division: a total of 15 split into 2 partitions gives a target of 7. The count
		// at key 0 is part of the total even though it never joins a bucket.
		long bucketSize = total / numPartitions;
		SortedMap<Range, Long> finalBuckets = new TreeMap<>();
		Range currentRange = null;
		long currentCount = 0;
		for (Map.Entry<Long, Long> pair : original.entrySet()) {
			// Key 0 always gets its own [0,0] range and does not close the bucket being built.
			if (pair.getKey() == 0) {
				Range zeroRange = new Range();
				zeroRange.setStart(0);
				zeroRange.setEnd(0);
				finalBuckets.put(zeroRange, pair.getValue());
				continue;
			}
			long count = pair.getValue();
			// Close the bucket when it already reaches the target, or when adding a larger entry
			// would overshoot it.
			if ((currentCount > 0 && currentCount >= bucketSize)
					|| (currentCount > 0
							&& currentCount + count > bucketSize && count > currentCount)) {
				// With a target of 10, a running count of 3 followed by an entry of 9 closes the
				// bucket first, while a running count of 9 followed by an entry of 2 takes it in
				// and reaches 11.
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
		// The last open bucket is flushed here; a trailing bucket whose count is 0 is dropped.
		if (currentRange != null && currentCount > 0) {
			finalBuckets.put(currentRange, currentCount);
		}
		return finalBuckets;
	}
}
