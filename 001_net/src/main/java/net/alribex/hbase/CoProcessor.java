package net.alribex.hbase;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * A step that reads a reference row version and writes its results into an output resource, run
 * inside a reducer.
 */
public interface CoProcessor {

    /**
     * Get the schema of the row it is supposed to access
     * @return 
     */
    public RowSchema getReferenceSchema();

    /**
     * get the schema it might add if it is not already set
     * @return 
     */
    public RowSchema getOutputSchema();

    /**
     * Configuration function called before anything else is done setup methods... 
     * @param configuration Do something with the configuration
     * @param context Job configuration updated or other
     */
    public void configure(Reducer.Context context, Configuration configuration);

    /**
     * process the given reference row and add coprocessing result to the out row
     * @param out
     * @param reference
     * @return out
     */
    public Resource process(Resource out, ResourceVersion reference) throws CoProcessorException;
    
    /**
     * Clean the co processor, if needed (flush and so on)
     */
    public void finish();
}
