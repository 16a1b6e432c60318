package net.alribex.views;

import java.io.IOException;

import net.alribex.hbase.Resource;
import net.alribex.utils.TrackerNumber;
import net.alribex.views.outputpipe.OutputPipe;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.filter.Filter;

/**
 * A generic view that can be registered and run in the Extraction Process.
 * A view is a filter and a list of aggregators. It has also an output pipeline
 * to pass the content of generated resource or tables.
 *
 */
public abstract class AbstractView {
	/** The view name */
	protected String name;
	/** Whether or not view aggregate content of a resource */
	protected boolean aggregateView;

	/** Target output sinks */
	protected OutputPipe outputPipe;

	/** The configuration */
	protected Configuration configuration;

	/**
	 * Left null by both constructors; only setTracker assigns it, so a subclass using it must cope
	 * with null.
	 */
	protected TrackerNumber tracker;

	/** Constructor for serialisation */
	public AbstractView(){}

	/** "Regular" constructor */
	public AbstractView(String theName, OutputPipe op, Configuration config) {
		this.name = theName;
		this.configuration = config;
		// A view starts as non-aggregating; isAggregationView() reports false unless a subclass
		// sets this flag.
		this.aggregateView = false;
		this.outputPipe = op;
	}

	/** Returns view name */
	public String getName() {
		return name;
	}

	/** Returns true if the view aggregates results */
	public boolean isAggregationView(){
		return this.aggregateView;
	}

	/** Returns the filter to apply on hbase rows */
	public abstract Filter getFilter();

	/** Returns the Output pipe of the Extractor, e.g. to get the results */
	public OutputPipe getOutputPipe() {
		return outputPipe;
	}

	/** Process a HBase resource and aggregate info it provides */
	public abstract void processRow(Resource row) throws ClassNotFoundException, InstantiationException, IllegalAccessException, IOException;
			
	/** Sets the configuration */
	public void setConfiguration(Configuration theConf){
		this.configuration=theConf;
	}

	/** Returns the configuration */
	public Configuration getConfiguration(){
		return this.configuration;
	}

	/**
	 * Replaces any tracker set before; passing null clears it.
	 */
	public void setTracker(TrackerNumber tracker){
		this.tracker = tracker;
	}
}
