package net.alribex.hbase;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Chains co processors in the order getCoProcessors returns them, each one taking the previous
 * one's output resource.
 */
public abstract class CompositeCoProcessor implements CoProcessor{
    
    private List<CoProcessor> coProcessors;
    
    public CompositeCoProcessor(){
        // Called from the constructor, so the subclass method runs before the subclass's own
        // fields are initialised.
        coProcessors = getCoProcessors();
    }
    
    /**
     * Method to be implemented for defining the coprocessing chain
     * @return list of the coprecessor composing the input
     */
    public abstract List<CoProcessor> getCoProcessors();

    @Override
    public RowSchema getReferenceSchema() {
        // cumulate the reference schema of all chain of coprocessor
        RowSchema compositeSchema = new RowSchema();
        for (CoProcessor coProcessor: coProcessors){
            RowSchema processorSchema = coProcessor.getReferenceSchema();
            compositeSchema.addToSchema(processorSchema);
        }
        return compositeSchema;
    }

    @Override
    public RowSchema getOutputSchema() {
        // cumulate the output schema of all chained coprocessor
        RowSchema compositeSchema = new RowSchema();
        for (CoProcessor coProcessor: coProcessors){
            RowSchema processorSchema = coProcessor.getOutputSchema();
            compositeSchema.addToSchema(processorSchema);
        }
        return compositeSchema;
    }

    @Override
    public void configure(Reducer.Context context, Configuration configuration) {
        // configure for all coprocessors
        for (CoProcessor coProcessor: coProcessors){
            coProcessor.configure(context, configuration);
        }
    }

    @Override
    public Resource process(Resource updatedResource, ResourceVersion reference) throws CoProcessorException{
        // pipe each resource step by step
        Resource workingResource = updatedResource;
        for (CoProcessor coProcessor: coProcessors){
            workingResource = coProcessor.process(workingResource, reference);
        }
        return workingResource;
        
    }
    
    @Override
    public void finish(){
        // finish all coprocessors
        for (CoProcessor coProcessor: coProcessors){
            coProcessor.finish();
        }
    }
    
}
