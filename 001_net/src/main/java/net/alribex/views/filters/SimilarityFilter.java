/*
 * Passes its arguments straight to SingleColumnValueFilter; FilterFactory pairs it with a
 * VectorSimilarityComparator, so the column test uses that comparator's result.
 */
package net.alribex.views.filters;

import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.filter.WritableByteArrayComparable;

public class SimilarityFilter  extends SingleColumnValueFilter {

	public SimilarityFilter( ) {
		super();
	}
	
	public SimilarityFilter(byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp, WritableByteArrayComparable comparator) {
		super( family,qualifier,compareOp, comparator);
	}
}
