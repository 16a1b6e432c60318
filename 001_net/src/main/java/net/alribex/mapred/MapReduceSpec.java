package net.alribex.mapred;

import java.util.HashMap;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 *
 * MapReduceSpec is a MapReduce specification. It factorizes some MapReduce job properties to ease the job instantiation.
 *
 */
public abstract class MapReduceSpec {
    /**
     * Setup the new job
     * Allows to actually set the Partionner and the Combiner
     * @param job
     */
    public void setupJob(Job job) {

    }

    /**
     * Setup the new job for basic parameters
     * Call "override setupJob()" to provide additional configuration
     *
     * @param job the job to configure
     */
    public void setupJobBasic(Job job) throws ClassNotFoundException {

        // The map output types are set from the getMapOutput methods.
        job.setJarByClass(this.getClass());
        job.setMapperClass(getMapperClass());
        job.setReducerClass(getReducerClass());
        job.setMapOutputKeyClass(getMapOutputKeyClass()); //TODO //Check whether this is correct
        job.setMapOutputValueClass(getMapOutputValueClass());
        job.setInputFormatClass(getInputFormatClass());
        job.setOutputFormatClass(getOutputFormatClass());
        job.setOutputKeyClass(getOutputKeyClass());
        job.setOutputValueClass(getOutputValueClass());

    }

    // Implement a map to pass some parameters to the job
    protected static HashMap<String, Object> jobParams = new HashMap<>();

    /**
     * The job's name
     */
    public String getJobName() {
        return this.getClass().getName();
    }

    /**
     * The job's mapper class
     */
    public abstract Class<? extends Mapper> getMapperClass() throws ClassNotFoundException;

    /**
     * The job's reducer class
     */
    public abstract Class<? extends Reducer> getReducerClass() throws ClassNotFoundException;

    /**
     * The reducer output key class
     */
    public abstract Class getOutputKeyClass() throws ClassNotFoundException;

    /**
     * The reducer output value class
     */
    public abstract Class getOutputValueClass() throws ClassNotFoundException;

    /**
     * The mapper output key class
     */
    public abstract Class getMapOutputKeyClass() throws ClassNotFoundException;

    /**
     * The mapper output value class
     */
    public abstract Class getMapOutputValueClass() throws ClassNotFoundException;

    /**
     * The job's input format class
     */
    public Class<? extends InputFormat> getInputFormatClass() throws ClassNotFoundException {
        return TextInputFormat.class;
    }

    /**
     * The job's output format class
     */
    public Class<? extends OutputFormat> getOutputFormatClass() throws ClassNotFoundException {
        return TextOutputFormat.class;
    }

    /**
     * Returns the created PathFilter for the Job
     */
    public PathFilter getPathFilter() {
        return new PathFilter() {
            @Override
            public boolean accept(Path path) {
                // Accepts every path; override to filter input.
                return true;
            }
        };
    }

    /**
     * Allows to set a spec Parameter to be used in MapReduce Jobs
     * @param paramName
     * @param value
     */
    public static void setJobParam( String paramName, Object value ) {
        jobParams.put(paramName, value);
    }

    /**
     * Allows to get a spec Parameter to be used in MapReduce Jobs
     * @param paramName
     * @throws Exception If the Param Name is unknown
     */
    public static Object getJobParam( String paramName ) throws Exception {
        // containsKey separates a missing name from a name stored with a null value, which is
        // returned as null.
        if ( jobParams.containsKey(paramName) ) {
            return jobParams.get(paramName);
        } else {
            throw new Exception( "Cannot get the MapReduce parameter " + paramName);
        }
        
    }

}
