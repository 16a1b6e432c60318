package net.alribex.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Named timers and counters. A timer records the time between startTracker* and endTracker*; a
 * counter records the values added to it. Each name keeps the number of values, their total,
 * minimum, maximum and last value, and a histogram of the values by power of two ({@link NormMap},
 * weighted by value so that its sum is the total). Inside a task the tracker reports progress to it.
 */
public class TrackerNumber {

	/**
	 * A second start of a name before its end replaces the first start time. LinkedHashMap keeps
	 * the names in first-use order, and outProgressAll prints them in that order.
	 */
	private final Map<String, Long> starts = new LinkedHashMap<String, Long>();

	private final Map<String, Stat> stats = new LinkedHashMap<String, Stat>();

	private TaskAttemptContext taskContext;

	private static class Stat {
		long count;
		long total;
		/**
		 * Both start at the opposite extreme so the first value replaces them; a tracker with no
		 * values would print these extremes.
		 */
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;
		long last;
		final NormMap values = new NormMap();
		final String unit;

		Stat(String unit) {
			this.unit = unit;
		}

		void add(long value) {
			count++;
			total += value;
			min = Math.min(min, value);
			max = Math.max(max, value);
			last = value;
			// The value is the weight, so the histogram's sum stays equal to total. A negative
			// value lowers that sum.
			values.putItem(bucket(value), value);
		}

		/**
		 * Values are grouped by powers of two, so the histogram stays small for timers in nanos.
		 */
		private static String bucket(long value) {
			if (value <= 1) {
				return value <= 0 ? "<=0" : "<=1";
			}
			long high = Long.highestOneBit(value);
			// For example, 5 has high bit 4 and goes to "<=8", while 8 stays "<=8". Above 2^62,
			// shifting the high bit left would wrap to Long.MIN_VALUE, so those values share the
			// "<=2^62" bucket.
			return "<=" + (high == value || high == Long.MIN_VALUE >>> 1 ? high : high << 1);
		}

		@Override
		public String toString() {
			// Integer average, printed as 0 when there are no values to avoid dividing by zero.
			return "count=" + count + ", total=" + total + unit + ", avg=" + (count == 0 ? 0 : total / count) + unit
					+ ", min=" + min + unit + ", max=" + max + unit + ", last=" + last + unit;
		}
	}

	/**
	 * The task to report progress to; set again on every record does no harm.
	 */
	public void setTaskContext(TaskAttemptContext context) {
		this.taskContext = context;
	}

	public void startTrackerMilis(String name) {
		starts.put(name, System.currentTimeMillis());
	}

	public void endTrackerMilis(String name) {
		// The end call picks the clock, so a name started with the nano clock must end with the
		// nano clock too.
		end(name, System.currentTimeMillis(), "ms");
	}

	public void startTrackerNanos(String name) {
		starts.put(name, System.nanoTime());
	}

	public void endTrackerNanos(String name) {
		end(name, System.nanoTime(), "ns");
	}

	/**
	 * An end without a start records nothing.
	 */
	private void end(String name, long now, String unit) {
		// The start is removed, so a second end without a new start records nothing.
		Long start = starts.remove(name);
		if (start != null) {
			stat(name, unit).add(now - start);
		}
	}

	public void addSingleValue(String name, long value) {
		stat(name, "").add(value);
	}

	public void addSingleValue(String name, int value) {
		addSingleValue(name, (long) value);
	}

	private Stat stat(String name, String unit) {
		Stat stat = stats.get(name);
		if (stat == null) {
			// The unit is fixed when the name is first used; later values under that name keep it.
			stat = new Stat(unit);
			stats.put(name, stat);
		}
		return stat;
	}

	/**
	 * The value recorded last under name, null if none.
	 */
	public Long getLastTrackerValue(String name) {
		Stat stat = stats.get(name);
		return stat == null ? null : stat.last;
	}

	public Set<String> getTrackers() {
		// This is the live key set of the trackers, in first-use order.
		return stats.keySet();
	}

	/**
	 * The histogram of the values recorded under name (its sum is their total), null if none.
	 */
	public NormMap getNormMap(String name) {
		Stat stat = stats.get(name);
		return stat == null ? null : stat.values;
	}

	/**
	 * Tells the task it is alive, so a long record does not time it out.
	 */
	public void reportProgress() {
		if (taskContext != null) {
			taskContext.progress();
		}
	}

	/**
	 * Prints the figures of one tracker; with toTask they also become the task status.
	 */
	public void outProgress(String name, boolean toTask) {
		Stat stat = stats.get(name);
		String line = name + ": " + (stat == null ? "no value" : stat.toString());
		System.out.println(line);
		if (toTask && taskContext != null) {
			taskContext.setStatus(line);
			taskContext.progress();
		}
	}

	public void outProgressAll() {
		outProgressAll(false);
	}

	/**
	 * Prints the figures of every tracker; with toTask progress is reported to the task.
	 */
	public void outProgressAll(boolean toTask) {
		for (Map.Entry<String, Stat> e : stats.entrySet()) {
			System.out.println(e.getKey() + ": " + e.getValue());
		}
		if (toTask) {
			reportProgress();
		}
	}
}
