package net.alribex.mapred;

/**
 * Defines what an HBaseMapReduce job must implement.
 * 
 */
public abstract class HBaseMapReduceSpec extends MapReduceSpec {

	/**
	 * Returns the column families that should be read from the table
	 * 
	 * TODO This is not appropriate. A Scan object would be more generic.
	 * 
	 * @return an array containing the needed column families
	 */
	public abstract String[] getRequiredColumnFamilies();

}
