package net.alribex.mapred;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.OutputFormat;

/**
 * Generic HBase map reduce job config
 * 
 */
public abstract class HBaseMapReduceGeneric<MAP_KEY_OUT extends Writable, MAP_VALUE_OUT extends Writable, REDUCE_KEY_OUT extends Writable, REDUCE_VALUE_OUT extends Writable, OUTPUT_FORMAT extends OutputFormat<REDUCE_KEY_OUT, REDUCE_VALUE_OUT>>
		extends
		MapReduceSpecGeneric<ImmutableBytesWritable, Result, MAP_KEY_OUT, MAP_VALUE_OUT, REDUCE_KEY_OUT, REDUCE_VALUE_OUT, TableInputFormat, OUTPUT_FORMAT> {

	/**
	 * Name of the configuration key for the HBase table.
	 */
	public static final String TABLE_NAME_PARAM = "tableName";

	/**
	 * Returns the column families that should be read from the table
	 * 
	 * TODO This is not appropriate. A Scan object would be more generic.
	 * 
	 * @return an array containing the needed column families
	 */
	public abstract String[] getRequiredColumnFamilies();

	/**
	 * Return a scan object. Default is to return one without any options.
	 */
	public Scan getScanObject() {
		// Subclasses may extend this Scan instead of building their own.
		return new Scan();
	}
}
