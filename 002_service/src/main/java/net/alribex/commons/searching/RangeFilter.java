package net.alribex.commons.searching;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Keeps the documents whose field value lies between from and to. A null bound leaves that side
 * of the range open. Both bounds are included unless stated otherwise.
 *
 * @param <T> type of the bounds: String or a boxed number
 */
public class RangeFilter<T> extends Filter {

	private String field;
	/**
	 * T erases to Object, so the bounds go through RangeBound.Adapter to keep their number type
	 * across JSON.
	 */
	@XmlJavaTypeAdapter(RangeBound.Adapter.class)
	private T from;
	@XmlJavaTypeAdapter(RangeBound.Adapter.class)
	private T to;
	private boolean includeFrom = true;
	private boolean includeTo = true;

	RangeFilter() {
	}

	public RangeFilter(String field, T from, T to) {
		this.field = field;
		this.from = from;
		this.to = to;
	}

	public RangeFilter(String field, T from, boolean includeFrom, T to, boolean includeTo) {
		this(field, from, to);
		this.includeFrom = includeFrom;
		this.includeTo = includeTo;
	}

	public String getField() {
		return field;
	}

	public T getFrom() {
		return from;
	}

	public T getTo() {
		return to;
	}

	public boolean isIncludeFrom() {
		return includeFrom;
	}

	public boolean isIncludeTo() {
		return includeTo;
	}

	@Override
	public String toString() {
		// Square brackets mark an included bound and braces an excluded one, and an open side
		// prints "*", e.g. "age:[10 TO 20}".
		return field + ":" + (includeFrom ? "[" : "{") + (from != null ? from : "*") + " TO "
				+ (to != null ? to : "*") + (includeTo ? "]" : "}");
	}
}
