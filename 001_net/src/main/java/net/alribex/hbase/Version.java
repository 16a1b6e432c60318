package net.alribex.hbase;

/**
 * The version of a row: the HBase timestamp of its cells. Versions order by timestamp, oldest
 * first, and are equal when their timestamps are.
 */
public class Version implements Comparable<Version> {

	private final long timestamp;

	public Version(long timestamp) {
		this.timestamp = timestamp;
	}

	public Version(Long timestamp) {
		// Unboxing a null Long throws NullPointerException.
		this(timestamp.longValue());
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public int compareTo(Version o) {
		// Compares rather than subtracts, because subtracting timestamps far apart could overflow.
		return timestamp < o.timestamp ? -1 : (timestamp == o.timestamp ? 0 : 1);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Version && ((Version) o).timestamp == timestamp;
	}

	@Override
	public int hashCode() {
		// Same fold of the two halves as Long.hashCode, consistent with equals.
		return (int) (timestamp ^ (timestamp >>> 32));
	}

	@Override
	public String toString() {
		return String.valueOf(timestamp);
	}
}
