/*
 * An HBase filter that stores no settings: write and readFields move no bytes, and all filtering
 * comes from FilterBase.
 */
package net.alribex.views.filters;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.filter.FilterBase;

public class EmptyFilter extends FilterBase{

	@Override
	public void write(DataOutput d) throws IOException {
	}

	@Override
	public void readFields(DataInput di) throws IOException {
	}
}
