/*
 * Client for per-collection source statistics under "/sourcedb/{cluster}/{collection}/statistics":
 * each getter does a JSON GET of a fixed sub-path and decodes it into a boxed value, a Date or one
 * of the concrete map subclasses. It also holds a static regrouping of a count histogram into
 * buckets keyed by Range. equiHeightHistogram calls getPartitions once on the whole histogram,
 * then repeatedly replaces the heaviest splittable Range with a two-way getPartitions of its own
 * keys. That regrouping uses no instance state.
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

	public static final String BASE_PATH = "/sourcedb";
	/**
	 * Joined with BASE_PATH in baseUri; the getters' paths carry no placeholders, so the cluster
	 * and collection each getter passes can only fill {cluster} and {collection} here.
	 */
	public static final String STATISTICS_BASE_PATH = "/{cluster}/{collection}/statistics";
	public static final String TOTAL_COUNT_PATH = "/numSources";
	public static final String TOTAL_WRAPPER_PATH = "/numSourcesWithWrapper";
	public static final String CYCLE_PATH = "/cycleCounts";
	public static final String REFRESH_PATH = "/refreshCounts"; 
	public static final String DISCOVERY_PATH = "/discoveryCounts";
	public static final String FORCED_PATH = "/forcedCrawlCounts";
	public static final String LAST_UPDATE_PATH = "/updateDate";
	public static final String WINDOW_SIZES_PATH = "/windowSizeHistogram";

	/**
	 * Concrete map subclasses give the JSON reader key and value types; being a TreeMap,
	 * LongLongMap also satisfies the SortedMap return types.
	 */
	public static class LongLongMap extends TreeMap<Long, Long> {
	}
	
	public static class IntLongMap extends HashMap<Integer, Long> {
	}	
	
	public static class StringLongMap extends HashMap<String, Long> {
	}	
	
	public static class StateLongMap extends HashMap<SourceState, Long> {
	}	
	
	/**
	 * Closed interval of histogram keys: end is included, which is why callers take subMap up to
	 * end + 1.
	 */
	public static class Range implements Comparable<Range>{
		long start;
		long end;
		public void setStart(long start) { this.start = start ;}
		public void setEnd(long end) { this.end = end ;}
		public long getStart() { return start; }
		public long getEnd() { return end; }
		/**
		 * A single-key range such as the zero bucket (0,0) cannot be split.
		 */
		public boolean isSplitable() { return start != end;}
		@Override
		public int hashCode() {
			// Folds the high 32 bits of each long into the low ones and uses the same two fields
			// as equals.
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (end ^ (end >>> 32));
			result = prime * result + (int) (start ^ (start >>> 32));
			return result;
		}

		@Override
		public int compareTo(Range o) {
			// Orders by start, then end, matching equals, so two Range keys with the same bounds
			// replace each other in a TreeMap.
			int comp = Long.compare(start, o.start);
			if (comp != 0) return comp;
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
	
	@Override
	public long getTotalCount(String cluster, String collection) {
		// The Long response is unboxed into long, so a null response throws NullPointerException.
		return doGetJson(Long.class, TOTAL_COUNT_PATH, cluster, collection);
	}
	
	@Override
	public long getTotalCountWithWrapper(String cluster, String collection) {
		return doGetJson(Long.class, TOTAL_WRAPPER_PATH, cluster, collection);
	}

	@Override
	public Map<SourceState, Long> getNumberByCycle(String cluster, String collection) {
		return doGetJson(StateLongMap.class, CYCLE_PATH, cluster, collection);
	}

	@Override
	public SortedMap<Long, Long> getDiscoveryTimeHistogram(String cluster, String collection) {
		return doGetJson(LongLongMap.class, DISCOVERY_PATH, cluster, collection);
	}

	@Override
	public SortedMap<Long, Long> getRefreshRateHistogram(String cluster, String collection) {
		return doGetJson(LongLongMap.class, REFRESH_PATH, cluster, collection);
	}
	
	@Override
	public SortedMap<Long, Long> getForcedCrawlDates(String cluster, String collection) {
		return doGetJson(LongLongMap.class, FORCED_PATH, cluster, collection);
	}

	@Override
	public Date getStatisticsUpdateDate(String cluster, String collection) {
		return doGetJson(Date.class, LAST_UPDATE_PATH, cluster, collection);
	}
	
	@Override
	public Map<Integer, Long> getWindowSizeHistogram(String cluster, String collection) {
		return doGetJson(IntLongMap.class, WINDOW_SIZES_PATH, cluster, collection);
	}
	
	@Override
	protected boolean isJacksonActivated() {
		return true;
	}

	@Override
	protected String baseUri() {
		// Yields "/sourcedb/{cluster}/{collection}/statistics".
		return BASE_PATH + STATISTICS_BASE_PATH;
	}

	@Override
	protected JAXBContext getJAXBContext() {
		return DEFAULT_JAXB_CONEXT;
	}

	/**
	 * Regroups the histogram into at most numBuckets ranges of roughly equal
	 * total count, splitting the largest splittable range until the bucket
	 * count is reached or no more progress is possible.
	 */
	public static SortedMap<Range, Long> equiHeightHistogram(Map<Long, Long> original, int numBuckets) {
		// Copied into a TreeMap so keys ascend whatever map is given, which getPartitions relies
		// on; the caller's map is not modified.
		SortedMap<Long, Long> sortedHistogram = new TreeMap<Long, Long>(original);
		SortedMap<Range, Long> result = new TreeMap<Range, Long>();
		result.putAll(getPartitions(sortedHistogram, numBuckets));
		// Size before each split, used below to detect a split that made no progress.
		long resultBuckets = result.size();
		while (result.size() < numBuckets ) {
			Range largestSplitRange = null;
			long largestSplitValue = 0;
			for (Range range: result.keySet()) {
				// Candidate ranges have differing bounds, more than two histogram keys inside, and
				// a count: keys 1,2,3,4 in [1,4] qualify, [1,2] does not. The largest count wins,
				// and on a tie the earlier range is kept because the test is strict.
				if (range.isSplitable() && (sortedHistogram.subMap(range.getStart(), range.getEnd() + 1).size()) > 2 && result.get(range) != null) {
					long splitValue = result.get(range);
					if (largestSplitRange == null || largestSplitValue < splitValue) {
						largestSplitRange = range;
						largestSplitValue = splitValue;
					}
				}
			}
			// No candidate left, so the result stays below numBuckets; an empty histogram ends
			// here with an empty map.
			if (largestSplitRange == null) {
				break;
			}
			result.remove(largestSplitRange);
			// The chosen range's own sub-histogram is cut into two partitions, which can yield
			// more than two buckets when the zero key or the large-count rule in getPartitions
			// opens extra ones.
			result.putAll(getPartitions(sortedHistogram.subMap(largestSplitRange.getStart(), largestSplitRange.getEnd() + 1), 2));
			// If the split produced one bucket, it replaced the removed range with the same
			// bounds, so the size is unchanged and the same range would be picked forever; the
			// loop stops instead.
			if (resultBuckets == result.size()) {
				break;
			}
			resultBuckets = result.size();
		}
		return result;
	}
	
	private static SortedMap<Range, Long> getPartitions(SortedMap<Long, Long> original, int numPartitions) {
		// Target per bucket is total / numPartitions by integer division: 40 over 2 gives 20, 7
		// over 2 gives 3; numPartitions of zero throws ArithmeticException.
		long total = 0;
		for (Number count: original.values()) {
			total += count.longValue();
		}
		long bucketSize = total / numPartitions;
		SortedMap<Range, Long> finalBuckets = new TreeMap<Range, Long>();
		Range currentRange = null;
		long currentCount = 0;
		for (Map.Entry<Long, Long> pair: original.entrySet()) {
			// the zero key always gets a bucket of its own
			if (pair.getKey() == 0) {
				Range zeroRange = new Range();
				zeroRange.setStart(0);
				zeroRange.setEnd(0);
				// The zero bucket leaves currentRange and currentCount untouched, so an open
				// bucket carries on past it.
				finalBuckets.put(zeroRange, pair.getValue());
				continue;
			}
			long count = pair.getValue();
			// Closes the open bucket once it reaches target, or when the next count is larger than
			// the bucket so far and would push it past target, so a large key starts its own
			// bucket.
			if ((currentCount > 0 && currentCount >= bucketSize) || 
					(currentCount > 0 && (currentCount + count) > bucketSize && count > currentCount)){
				// With counts {1:10, 2:10, 3:10, 4:10} and target 20, key 3 sees 20 >= 20 and
				// closes [1,2]=20. With target 20, an open count of 5 and a next count of 30, 35 >
				// 20 and 30 > 5 close the 5 bucket early.
				finalBuckets.put(currentRange, currentCount);
				currentRange = null;
			}
			// A new bucket starts at the current key with its count reset.
			if (currentRange == null) {
				currentRange = new Range();
				currentRange.setStart(pair.getKey());
				currentCount = 0;
			}
			currentCount += pair.getValue();
			// The end moves to each key added, so a bucket spans consecutive keys in ascending
			// order.
			currentRange.setEnd(pair.getKey());			
		}
		// Flushes the last open bucket; one whose counts sum to zero is dropped.
		if (currentRange != null && currentCount > 0) {
			finalBuckets.put(currentRange, currentCount);
		}
		return finalBuckets;
	}
}
