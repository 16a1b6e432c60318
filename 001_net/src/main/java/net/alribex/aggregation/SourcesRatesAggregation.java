/*
 * Counts resources by refresh rate, reusing the parent's map and counting and replacing only the
 * grouping key with meta:refreshRate written as days, hours and minutes.
 */
package net.alribex.aggregation;

import java.util.concurrent.TimeUnit;

import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.io.Text;

public class SourcesRatesAggregation extends SourcesStatesAggregation {
	

	@Override
	public void setAggregationName() {
		this.name = "sourcesRates";
	}

	@Override
	public Text getQualifier(ResourceVersion resource) {
		Long ms = resource.getQualifierValue("meta", "refreshRate");
		if(ms != null){
			// Each unit is floored and seconds are dropped: 90061000 ms is 25 h 1 min 1 s, giving
			// "1d 1h 1m".
			long mins = TimeUnit.MINUTES.convert(ms, TimeUnit.MILLISECONDS) % 60;
			long hours = TimeUnit.HOURS.convert(ms, TimeUnit.MILLISECONDS) % 24;
			long days = TimeUnit.DAYS.convert(ms, TimeUnit.MILLISECONDS);
			return new Text(days+"d "+hours+"h "+mins+"m");
		}else{
			return new Text("null");
		}
	}

	
	public static void main(String[] args) {

	
	}


}
