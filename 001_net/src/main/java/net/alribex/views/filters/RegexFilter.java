/*
 * Both constructors pass straight to SingleColumnValueFilter, so it filters exactly like its base
 * class; FilterFactory's RegexFilter branch builds plain SingleColumnValueFilters instead.
 */
package net.alribex.views.filters;

import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.filter.WritableByteArrayComparable;

public class RegexFilter extends SingleColumnValueFilter{

	public RegexFilter( ) {
		super();
	}
	
	public RegexFilter(byte[] family, byte[] qualifier, CompareFilter.CompareOp compareOp, WritableByteArrayComparable comparator) {
		super( family,qualifier,compareOp, comparator);
	}


}
