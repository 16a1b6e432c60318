/*
 * Gives text annotators a common extract step. Parameters of the form family:qualifier pick an
 * input text cell and an input annotation list cell, and a plain name picks the output feature.
 * setParameter records these and grows the input and output schemas as each one arrives, so the
 * schemas depend on which parameters were set. extract reads only the configured inputs and passes
 * them, with a timestamp:key string, to the subclass's annotate. It stores a non-null returned
 * list under the output feature name.
 */
package net.alribex.extraction;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.impl.AnnotationList;

import org.apache.hadoop.conf.Configuration;

/**
 * Base class for all text annotating extractors.
 */
public abstract class TextAnnotator extends Extractor
{
    // input and output parameters
    public static final String INPUT_TEXT_PARAM = "inputText";
    public static final String INPUT_ANNOTATION_LIST_PARAM = "inputAnnotationList";
    public static final String OUTPUT_ANNOTATION_LIST_PARAM = "outputAnnotationList";
    // default output
    public static final String DEFAULT_ANNOTATION_LIST_OUTPUT = "annotationList";
    
    //  the parameter values are hence:
    //  inputText = inputColumnFamily:inputColumnName
    //  inputAnnotationList = inputColumnFamily:inputColumnName
    //  outputAnnotationList = outputFeatureName
    private String inputTextCF, inputTextQN;
    private String inputListCF, inputListQN;
    private String outputListFN;
    
    public TextAnnotator(String name, Configuration config)
    {
        super(name, config);
    }
   
    protected String getInputTextCF()
    {
        return this.inputTextCF;
    }
    
    protected String getInputTextQN()
    {
        return this.inputTextQN;
    }
    
    protected String getInputListCF()
    {
        return this.inputListCF;
    }
    
    protected String getInputListQN()
    {
        return this.inputListQN;
    }
    
    protected String getOutputListFN()
    {
        return this.outputListFN;
    }

    /**
     * Left empty because setParameter adds inputs to the input schema as the parameters are set.
     */
    @Override
    protected void createInputSchema()
    {
    }
    
    /**
     * Returns the same value as getOutputListFN.
     */
    protected String getFeatureNameOfOutputList()
    {
        return this.outputListFN;
    }

    @Override
    protected void createOutputSchema()
    {
        addExpectedParameter(INPUT_TEXT_PARAM, String.class.getCanonicalName());
        addExpectedParameter(INPUT_ANNOTATION_LIST_PARAM, String.class.getCanonicalName());
        // The output parameter carries a default name, while neither input has one.
        addExpectedParameter(OUTPUT_ANNOTATION_LIST_PARAM, String.class.getCanonicalName(), 
                DEFAULT_ANNOTATION_LIST_OUTPUT);
    }
    
    /**
     * This method must be implemented by any class that extends TextAnnotator.
     * @param key timestamp and key of the resource version, joined by ':'
     * @param targetText the input text, or null if no input text is configured
     * @param inputList the input annotation list, or null if none is configured
     * @return the resulting annotation list, or null for no output
     * @throws ExtractionException 
     */
    public abstract AnnotationList annotate(String key, String targetText, AnnotationList inputList) throws ExtractionException;

    @Override
    public ExtractionResult extract(ResourceVersion resourceVersion) throws ExtractionException
    {
        ExtractionResult result = new ExtractionResult(getOutputSchema());
        String targetText = null;
        AnnotationList inputList = null;
        // An input whose parameter was never set stays null, so annotate must accept null text, a
        // null list, or both.
        if (this.inputTextCF != null)
            targetText = resourceVersion.getQualifierValue(this.inputTextCF, this.inputTextQN);
        
        if (this.inputListCF != null)
            inputList = resourceVersion.getQualifierValue(this.inputListCF, this.inputListQN);
        
        // For example, timestamp 1000 and key abc give 1000:abc.
        String key = resourceVersion.getVersion().getTimestamp() + ":" + resourceVersion.getKey();
        AnnotationList outputList = this.annotate(key, targetText, inputList);
        if (outputList != null)
            result.addFeature(new Feature(this.outputListFN, outputList));
        
        return result;
    }

    @Override
    public void setParameter(String name, Object value)
    {
        // The superclass is called first for every name, so parameters this class does not parse
        // are still handled there.
        super.setParameter(name, value);
        if (INPUT_TEXT_PARAM.equals(name)) 
        {
            // Splitting on ':' keeps the first two parts: content:text gives family content and
            // qualifier text, a:b:c drops c, and a value without a colon throws
            // ArrayIndexOutOfBoundsException.
            String[] components = ((String)value).split(":");
            this.inputTextCF = components[0];
            this.inputTextQN = components[1];
            addFeatureToInputSchema(this.inputTextCF, this.inputTextQN, String.class);
        } 
        else if (INPUT_ANNOTATION_LIST_PARAM.equals(name)) 
        {
            String[] components = ((String) value).split(":");
            this.inputListCF = components[0];
            this.inputListQN = components[1];
            addFeatureToInputSchema(this.inputListCF, this.inputListQN, AnnotationList.class);
        } 
        else if (OUTPUT_ANNOTATION_LIST_PARAM.equals(name)) 
        {
            // The output name is used as given, without splitting.
            this.outputListFN = (String)value;
            addFeatureToOutputSchema(this.outputListFN, AnnotationList.class.getCanonicalName());
        }
    }
}
