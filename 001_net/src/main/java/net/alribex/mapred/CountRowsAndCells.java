/*
 * Counts the rows and cells of an HBase table. Each mapped row emits one for the rowCounter key.
 * For every family:qualifier present it also emits the number of cell versions returned for that
 * column. The reducer sums these into a row total and a per-column cell total. main reads the
 * table, output directory and column families from the command line through processInput, then
 * builds and runs the job, whose output the text format writes as key and total pairs.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.NavigableMap;

import net.alribex.hbase.ResourceColl;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class CountRowsAndCells
    extends HBaseMapReduceGeneric<Text, LongWritable, Text, LongWritable, TextOutputFormat<Text, LongWritable>>{

    public static final LongWritable ONE = new LongWritable( 1 );
    /**
     * Reserved key for row totals; because it contains no colon, it cannot clash with a
     * family:qualifier key.
     */
    public static final String ROW_COUNTER = "rowCounter";

    private String outputDir;
    private String tableName;

    // Empty (every family) when the job is run through HBaseMapReduce, which passes no -cf.
    private String[] cfs = {};

    @Override
	public String[] getRequiredColumnFamilies() {
        // Returns cfs as set by processInput, or the empty default.
        return cfs;
    }

    @Override
	public Class<? extends Mapper<ImmutableBytesWritable, Result, Text, LongWritable>> getMapperClass() throws ClassNotFoundException {
	return IMRMapper.class;
    }

    @Override
	public Class<? extends Reducer<Text, LongWritable, Text, LongWritable>> getReducerClass() throws ClassNotFoundException {
	return IMRReducer.class;
    }

    public static class IMRMapper
	extends ImrMapperGeneric<ImmutableBytesWritable, Result, Text, LongWritable> {

	@Override
	protected void map(ImmutableBytesWritable key, Result value, Context context)
	                throws IOException, InterruptedException {
	    // A nested map of family to qualifier to timestamp to value; the size of the innermost map
	    // is the number of versions of that column in this row.
	    NavigableMap<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> map = value.getMap();
	    // Emitted once per row, whatever columns the row holds.
	    context.write(new Text(ROW_COUNTER), ONE);
	    for (byte[] cfBytes : map.keySet()) {
                // Names are decoded with the platform default charset.
                String cfName = new String(cfBytes);
                NavigableMap<byte[], NavigableMap<Long, byte[]>> qualifiers = map.get(cfBytes);
                for (byte[] qualif : qualifiers.keySet()) {
                    String qualifName = new String(qualif);
                    // Example: meta:mime stored at three timestamps emits meta:mime with 3, so the
                    // totals count cells, not rows.
                    context.write(new Text(cfName + ":" + qualifName), new LongWritable(qualifiers.get(qualif).size()));
                }
            }
	}
    }

    public static class IMRReducer
	    extends ImrReducerGeneric<Text, LongWritable, Text, LongWritable> {

		@Override
		protected void reduce(Text key, Iterable<LongWritable> values, Context context)
	    		throws IOException, InterruptedException {
		    // Adds partial counts, e.g. rowCounter values 1, 1, 1 give 3.
		    long sum = 0;
		    for (LongWritable value : values) {
		        sum += value.get();
	    	}
		    context.write(key, new LongWritable(sum));
		}
    }

    /**
     * Table, output dir and column families are all required on the command line of main; a
     * missing one throws (HBaseMapReduce does not call this, and every family is scanned). Help
     * prints the options and exits with status 1. The return value is always empty.
     */
    public String processInput(String[] args) throws Exception{
        Options options = new Options();
        options.addOption("cf", true, "column families divided by");
        options.addOption("o", true, "output HDFS directory");
        options.addOption("t", true, "HBase table to process");
        options.addOption("help", false, "option usage");

        CommandLineParser parser = new PosixParser();
        // PosixParser splits the arguments; repeating -cf gathers several family names.
        CommandLine cmd = parser.parse( options, args);

        if(cmd.hasOption("help")){
            System.out.println(options.getOptions().toString());
            // Exits before any required option is checked.
            System.exit(1);
        }

        if(cmd.hasOption("t")){
            tableName = cmd.getOptionValue("t");
    	    System.out.println("Set the table name to " + tableName);
        }else{
    	    throw new Exception("Table name not specified!");
        }

        if(cmd.hasOption("o")){
            outputDir = cmd.getOptionValue("o");
        }else{
            throw new Exception("Output dir not specified!");
        }

        if(cmd.hasOption("cf")){
            // All values given to -cf replace the empty default.
            cfs = cmd.getOptionValues("cf");
        }else{
    	    throw new Exception("Column families not specified!");
    	}

        return "";
    }

    public String getTableName() {
        return tableName;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public static void main( String[] args ) throws Exception{
        CountRowsAndCells c = new CountRowsAndCells();
        c.processInput(args);

        // HBaseConfiguration.create adds the HBase settings found on the classpath to the Hadoop
        // defaults.
        Configuration conf = HBaseConfiguration.create();
	    ResourceColl r = new ResourceColl(conf);
	    r.useTable(c.getTableName());

	    Job job = r.createJob(c,  "countRowsAndCells-" + c.getTableName());
	    FileOutputFormat.setOutputPath(job, new Path(c.getOutputDir()));
	    job.waitForCompletion(true);
    }
}
