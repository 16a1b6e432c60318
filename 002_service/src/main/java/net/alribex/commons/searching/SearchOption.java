package net.alribex.commons.searching;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SearchOption {

	/**
	 * Default number of row to be fetched 
	 */
	public static final int DEFAULT_ROWS_TO_FETCH = 40;
	
	/**
	 * Default page to be fetched
	 */
	public static final int DEFAULT_PAGE_TO_FETCH = 0;

	/**
	 * To specify no fields at all, Use this empty array instead of null 
	 */
	public static final String[] NO_FIELD = new String[] {};
	
	/**
	 * To specify all fields, Use this null instead of empty array 
	 */
	public static final String[] ALL_FIELD = null;
		
	/**
	 * Number of row to be fetched 
	 */
	private int rowsToFetch = DEFAULT_ROWS_TO_FETCH;

	/**
	 * Page to be fetched
	 */
	private int pageToFetch = DEFAULT_PAGE_TO_FETCH;
	
	/**
	 * To specify all fields, Use {@link SearchOption#ALL_FIELD} instead of empty array 
	 */
	private String[] fields = ALL_FIELD;
	
	/**
	 * Enable/Disable explanation of query processing
	 */
	private boolean explanationEnable = false;
	
	/**
	 * Enable/Disable incremental scan search
	 */
	private boolean incrementalScan = false;
	
	/**
	 * Return score with each result.
	 */
	private boolean withScore = false;
	
	/**
	 * Enable/Disable more accurate search results.
	 */
	private boolean moreAccurate = false;
	
	/**
	 * Sort option
	 */
	private List<SortOption> sorts = new ArrayList<SortOption>();


	public SearchOption() { 
		
	}

	/**
	 * Create a copy of the current search option
	 */
	public SearchOption copy() {
		// The copy shares the fields array with this option, while sorts gets its own list holding
		// the same SortOption objects, so replacing the sort list on one leaves the other
		// unchanged.
		SearchOption copy = new SearchOption();
		copy.rowsToFetch = this.rowsToFetch;
		copy.pageToFetch = this.pageToFetch;
		// Both options now point at one array; changing an element through getFields on either is
		// seen by both, although setFields on one replaces only its own array.
		copy.fields = this.fields;
		copy.explanationEnable = this.explanationEnable;
		copy.incrementalScan = this.incrementalScan;
		copy.withScore = this.withScore;
		copy.moreAccurate = this.moreAccurate;
		copy.sorts = (this.sorts != null) ? new ArrayList<SortOption>(this.sorts) : null;
		return copy;
	}
	
	public int getRowsToFetch() {
		return rowsToFetch;
	}

	public void setRowsToFetch(int rowsToFetch) {
		this.rowsToFetch = rowsToFetch;
	}

	public int getPageToFetch() {
		return pageToFetch;
	}

	public void setPageToFetch(int pageToFetch) {
		this.pageToFetch = pageToFetch;
	}
	
	/**
	 * Gets fields to include as part of result. If null all fields will be included.
	 * 
	 * @return list of fields
	 */
	public String[] getFields() {
		return fields;
	}
	
	/**
	 * Sets fields to include as part of result. If null all fields will be included. 
	 * Null and empty value are important
	 * 
	 * @param fields List of fields to include as part of result.
	 */
	public void setFields(String... fields) {
		// Copies the caller's array so that later changes to it do not reach this option. Null
		// stays null (all fields) and an empty array stays empty (no fields); these two values
		// mean different things.
		this.fields = (fields != null) ? Arrays.copyOf(fields, fields.length) : null ;
	}
	
	/**
	 * Sets fields to include as part of result. If null all fields will be included. 
	 * Null and empty value are important
	 * 
	 * @param fields List of fields to include as part of result.
	 */
	public void setFields(List<String> fields) {
		// A null list means all fields, and an empty list becomes an empty array, which means no
		// fields.
		this.fields = (fields != null) ? fields.toArray(new String[fields.size()]) : null;		
	}

	public boolean isExplanationEnable() {
		return explanationEnable;
	}

	public void setExplanationEnable(boolean explanationEnable) {
		this.explanationEnable = explanationEnable;
	}

	public boolean isIncrementalScan() {
		return incrementalScan;
	}

	public void setIncrementalScan(boolean incrementalScan) {
		this.incrementalScan = incrementalScan;
	}

	public List<SortOption> getSorts() {
		// Returns the stored list itself, so changes made by the caller change this option.
		return sorts;
	}

	public void setSorts(List<SortOption> sorts) {
		// Stores the list as given, without copying; a null list is kept and is handled by
		// hashCode and equals.
		this.sorts = sorts;
	}

	public boolean isWithScore() {
		return withScore;
	}

	public void setWithScore(boolean withScore) {
		this.withScore = withScore;
	}

	public boolean isMoreAccurate() {
		return moreAccurate;
	}

	public void setMoreAccurate(boolean moreAccurate) {
		this.moreAccurate = moreAccurate;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The constants 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (explanationEnable ? 1231 : 1237);
		// Arrays.hashCode gives 0 for a null array and a content-based value otherwise, so "all
		// fields" and "no fields" hash differently.
		result = prime * result + Arrays.hashCode(fields);
		result = prime * result + (incrementalScan ? 1231 : 1237);
		result = prime * result + pageToFetch;
		result = prime * result + rowsToFetch;
		result = prime * result + ((sorts == null) ? 0 : sorts.hashCode());
		result = prime * result + (withScore ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SearchOption other = (SearchOption) obj;
		if (explanationEnable != other.explanationEnable)
			return false;
		// Arrays.equals treats two null arrays as equal and a null array as unequal to an empty
		// one.
		if (!Arrays.equals(fields, other.fields))
			return false;
		if (incrementalScan != other.incrementalScan)
			return false;
		if (pageToFetch != other.pageToFetch)
			return false;
		if (rowsToFetch != other.rowsToFetch)
			return false;
		if (sorts == null) {
			if (other.sorts != null)
				return false;
		} else if (!sorts.equals(other.sorts))
			return false;
		// moreAccurate is left out of both equals and hashCode, so two options that differ only in
		// it compare as equal.
		if (withScore != other.withScore)
			return false;
		return true;
	}

	@XmlRootElement
	public static class SortOption {
		
		public final static String ASCENDING_ORDER = "ASC";
		public final static String DESCENDING_ORDER = "DESC";
		
		private String sortField = null;
		/**
		 * An option made with the no-argument constructor sorts in descending order.
		 */
		private String sortOrder = DESCENDING_ORDER;
				
		public SortOption() { }
		
		public SortOption(String sortField, String sortOrder) {
			this.sortField = sortField;
			this.sortOrder = sortOrder;
		}
		
		public String getSortField() { 
			return sortField;
		}
		
		public void setSortField(String sortField) {
			this.sortField = sortField;
		}

		public String getSortOrder() {
			return sortOrder;
		}

		public void setSortOrder(String sortOrder) {
			this.sortOrder = sortOrder;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((sortField == null) ? 0 : sortField.hashCode());
			result = prime * result
					+ ((sortOrder == null) ? 0 : sortOrder.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SortOption other = (SortOption) obj;
			if (sortField == null) {
				if (other.sortField != null)
					return false;
			} else if (!sortField.equals(other.sortField))
				return false;
			if (sortOrder == null) {
				if (other.sortOrder != null)
					return false;
			} else if (!sortOrder.equals(other.sortOrder))
				return false;
			return true;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(sortField);
			builder.append(":");
			builder.append(sortOrder);
			return builder.toString();
		}
		
		public static SortOption valueOf(String text) {
			// A null text throws NullPointerException here. split drops trailing empty strings, so
			// "field:" gives one token and is read as a field name with the default descending
			// order.
			String[] tokens = text.split(":");
			
			if(tokens.length == 1) {
				// When only the field name is specified. (e.g index_date)
				return new SortOption(text, DESCENDING_ORDER);
			}
			else if(tokens.length == 2) {
				// When the both field name and order is specified. (e.g index_date:ASC)
				String sortOrder = tokens[1].toUpperCase();
				
				if(DESCENDING_ORDER.equals(sortOrder) 
				   || ASCENDING_ORDER.equals(sortOrder)){
					return new SortOption(tokens[0], sortOrder);
				}
				else {
					throw new IllegalArgumentException("\"" + tokens[1] + "\" " 
							+ "is not valid keyword to specify sort order.");
				}
				
			}
			else {
				// When invalid format is specified.
				throw new IllegalArgumentException("\"" + text + "\" " + 
								"is not valid format to specify sort order.");
			}
		}
	}
}
