/*
 * Runs an ordered list of extractors over one resource row at a time and sends their projected
 * features to an output pipe. Each call to addExtractor rebuilds the combined HBase filter and
 * resets the pipe's schema from the projected features of all current extractors. On the first
 * processRow every extractor's availability is checked once. Each row then goes through every
 * extractor whose own filter it passes, and every non-null projected feature of every returned
 * version is added to the pipe. failedInLastProcess is cleared at the start of each row, so
 * callers read it after processRow returns.
 */
package net.alribex.views;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.ExtractionSchema;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Version;
import net.alribex.utils.TrackerNumber;
import net.alribex.views.filters.EmptyFilter;
import net.alribex.views.outputpipe.OutputPipe;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A view that will run all the necessary processors
 *
 * The view filter accepts a resource if any extractor filter accepts it;
 * as soon as one extractor has an EmptyFilter, every resource is accepted.
 */
public class ExtractionView extends AbstractView
{
	private final static Logger LOG = LoggerFactory.getLogger(ExtractionView.class);

	/**
	 * Stays null until the first addExtractor call, so getFilter returns null for a view with no
	 * extractors.
	 */
	private FilterList filter;

	/**
	 * List of extractors
	 */
	protected ArrayList<Extractor> extractors;
	/**
	 * Holds only for the most recent processRow call; it becomes true if any extractor throws or
	 * reports a failed extract.
	 */
	private boolean failedInLastProcess;

	
	public ExtractionView(String theName, OutputPipe op, Configuration config)
	{
		super (theName, op, config);
		extractors = new ArrayList<Extractor>();
	}

	public void addExtractor(Extractor extr)
	{
		extractors.add(extr);

		// rebuild the combined filter; an empty filter accepts everything
		filter = new FilterList (FilterList.Operator.MUST_PASS_ONE);
		for (Extractor extractor: extractors)
		{
			if (extractor.getFilter() instanceof EmptyFilter)
			{
				// Replacing the list drops the filters already added for earlier extractors, and
				// the break skips the later ones. With filters fA, EmptyFilter and fC, the result
				// is an empty MUST_PASS_ALL list.
				filter = new FilterList (FilterList.Operator.MUST_PASS_ALL);
				break;
			}
			filter.addFilter(extractor.getFilter());
		}
		
		// The schema is reset after every addition, so it always covers the projected features of
		// all extractors added so far.
		this.outputPipe.setSchema(this.getViewSchema());
	}

	List<Extractor> getExtractors()
	{
		return extractors;
	}

	/**
	 * Becomes true only after all extractors pass the check; after a failure it stays false, so
	 * the next call checks every extractor again.
	 */
	private boolean extractorsInitialized = false;
	
	public boolean isFailedInLastProcess() {
		return failedInLastProcess;
	}

	public void initializeExtractors()
			throws RuntimeException
	{
		if (extractorsInitialized)
			return;

		for (Extractor extractor: extractors)
		{
			boolean extractorAvailable = extractor.checkExtractorAvailability();
			// Stops at the first unavailable extractor; the extractors after it are not checked on
			// this call.
			if (!extractorAvailable)
				throw new RuntimeException (extractor.getName() + " -- " + " not available");
		}

		extractorsInitialized = true;
	}

	@Override
	public Filter getFilter()
	{
		return filter;
	}

	@Override
	public void processRow (Resource resource)
		throws IOException
	{
		failedInLastProcess = false;
		
		// Runs before the configuration check, so an unavailable extractor surfaces as a
		// RuntimeException rather than the IOException below.
		initializeExtractors();
		
		if (this.configuration == null)
			throw new IOException ("Cannot apply a view without configuration");

		long start = System.currentTimeMillis();
		// Must come before any addToResult call so that features are recorded against this
		// resource.
		outputPipe.setRow (resource);

		for (Extractor extractor: extractors)
		{
			try
			{
				// Each extractor is tested against its own filter, not the combined view filter,
				// so one row may reach only some of the extractors.
				boolean passedFilter = resource.passFilter(extractor.getFilter());
				
				if (passedFilter)
				{
					Map<Version, ExtractionResult> eResult = extractor.extract(resource);
					
					HashMap<String, String> fields = extractor.getProjectedFeatures();
					
					for (Version version: eResult.keySet()) {
						ExtractionResult result = eResult.get(version);
						
						// Only projected names are forwarded; any other feature in the result is
						// ignored, as are projected ones that are absent or null.
						for (String featureName: fields.keySet())
						{
							if (!result.containsFeature(featureName))
								continue;

							Feature feature = result.getFeature(featureName);
							if (feature == null) //drop this result
								continue;

							outputPipe.addToResult(feature, version);
						}
					}
					
					// An extractor can report failure without throwing; any features it returned
					// have already been sent to the pipe above.
					if(extractor.isFailedInLastExtract()){
						this.failedInLastProcess = true;
						LOG.error("--> extractor " + extractor.getName() + " hasFailedInLastExtract for resource " + resource.getKey());
					}
				}
			}
			// on an exception or timeout, mark the row as failed and go on with the next extractor
			catch (ExtractionException e)
			{
				this.failedInLastProcess = true;
				LOG.error ("Exception in extractor " + extractor.getName() + "--> Resource " + resource.getKey());
				LOG.error ("Exception in extractor " + extractor.getName() + ", with message :" + e.getMessage());
				e.printStackTrace();
			} 
			catch (TimeoutException e)
			{
				this.failedInLastProcess = true;
				LOG.error ("Exception in extractor " + extractor.getName() + ", with message :" + e.getMessage());
				e.printStackTrace();
			}
		}

		long end = System.currentTimeMillis();
		// Covers all extractors for this row, including any that failed or were skipped by their
		// filter.
		this.addToHadoopCounter("Processing Time (ms)", end-start);
		
		// content not stored in HBase: also record the time under a separate counter
        ResourceVersion resVersion = resource.getLatestRowVersion(ResourceVersion.class);
        // Rows whose latest version has no content in HBase also add the same time under a second
        // counter name. Rows with no ResourceVersion add only the first counter.
        if(resVersion != null && !resVersion.isContentInHBase()){
            this.addToHadoopCounter("ProcessingTime (ms)", end-start);
        }

	}

	public RowSchema getSchema()
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, NoSuchMethodException, IOException,
			IllegalArgumentException, InvocationTargetException
	{
		if (this.configuration == null)
			throw new IOException ("Cannot get the Row schema without configuration");

		// Every projected feature becomes a qualifier in the pipe's family. Each class name is
		// loaded with Class.forName, so an unknown name throws ClassNotFoundException.
		RowSchema viewSchema = new RowSchema();
		
		for (Extractor extractor: extractors)
		{
			HashMap<String, String> projFields = extractor.getProjectedFeatures();
			
			for (Map.Entry<String,String> e: projFields.entrySet()) {
				String fieldName = e.getKey();
				Class<?> fieldClass = Class.forName(e.getValue());
				viewSchema.addQualifier(fieldName, outputPipe.getPipeName(), fieldClass);
			}
		}
		
		return viewSchema;
	}


	/**
	 * Gives the same name-to-class entries as getSchema, but keeps the class names as strings
	 * without loading them or needing a configuration.
	 */
	public ExtractionSchema getViewSchema() {
		ExtractionSchema result = new ExtractionSchema();
		
		for (Extractor extractor: extractors) {
			HashMap<String, String> projFields = extractor.getProjectedFeatures();
			
			for (Map.Entry<String,String> e: projFields.entrySet()) {
				result.addFeature(e.getKey(), e.getValue());
			}
		}
		return result;
	}

	/**
	 * returns the schema of the input required by the extractors;
	 * an extractor without a specified input schema requires
	 * the full Resource schema
	 */
	public RowSchema getInputFields() {
		boolean hasDumpExtractor = false;
		RowSchema requiredSchema = new RowSchema();
		
		for (Extractor extractor: extractors)
		{
			if (!extractor.hasSpecifiedInputSchema ()) {
				// One extractor with no input schema is enough; the full Resource schema is then
				// merged in after the loop.
				hasDumpExtractor = true;
			}
			else {
				RowSchema schema = extractor.getInputSchema();
			
				Set<String> families = schema.getFamilyNames();
				for (String family: families) {
					for (String qualifier: schema.getQualifierNames(family)) {
						requiredSchema.addQualifier(qualifier, family,
								 schema.getQualifierClass(family, qualifier));
					}
				}
			}
		}
		
		if (hasDumpExtractor) {
			requiredSchema.addToSchema(new Resource().getSchema());
		}
		
		return requiredSchema;
	}

	@Override
    public String toString ()
	{
		String listExtractors = "";
		// Each name is prefixed with a space, for example " a b" for extractors named a and b.
		for (Extractor e: extractors) listExtractors += " " + e.getName();
		return "\tname: " +  name +
		"\n\t extractors: " + listExtractors +
		"\n\t output pipe: " + this.outputPipe.getName();
	}
	
	/**
	 * Cleanup the Extractors
	 */
	public void destroy() {
		for(Extractor ex: extractors){
			ex.destroy();
		}
	}

        private void addToHadoopCounter(String name, long value) {
            // For a view named v1 and the name "Processing Time (ms)", the key is "CTR_View v1 -
            // Processing Time (ms)". Nothing is recorded while the tracker is null.
            String viewName = "View " + getName();
	    if (this.tracker != null) {
                this.tracker.addSingleValue("CTR_" + viewName + " - " + name, value);
	    }

        }

        public void printExtractorsInOrder() {
            for (Extractor extractor : extractors) {
                System.out.println(extractor.getName() + "::" + extractor.getClass().getName());
            }
        }

    @Override
    public void setTracker(TrackerNumber tracker) {
	super.setTracker(tracker);
	// Only extractors already in the list receive the tracker. Extractors added later must be
	// given it separately, as instantiateView does.
	if (this.extractors != null) {
	    for (Extractor extractor : this.extractors) {
	        extractor.setTracker(tracker);
	    }
	}
    }
}
