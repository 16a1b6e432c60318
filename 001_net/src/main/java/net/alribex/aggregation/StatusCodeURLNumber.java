/*
 * Counts resources per status code. map emits one key per resource, the status code as text or
 * "null" when it is absent, paired with the inherited ONE value. combine sums the values under an
 * AggregationKeyMultiple, and reduce sums them under a Text key. Both log and skip values that are
 * not longs, so reduce can sum a combined partial sum again. Subclasses reuse both sums and
 * replace only map.
 */
package net.alribex.aggregation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Reducer;

public class StatusCodeURLNumber extends Aggregation<Text, Text, Text, Text> {

	@Override
	public void setAggregationName() {
		this.name = "StatusCodeNumber";
	}
	
	@Override
	public void combine(AggregationKeyMultiple _aggKey, 
			Iterable<Text> values, Reducer.Context context) throws IOException, InterruptedException 
	{
		long sum = 0;
		for (Text value : values) {
			try{
				long val = Long.parseLong(value.toString());
				sum += val;
			} catch (NumberFormatException ex) { 
				Logger.getLogger(StatusCodeURLNumber.class.getName()).log(Level.WARNING, _aggKey.getAggregationID()+": "+ex.getMessage());
			}
		}
		// An empty group, or one whose values all fail to parse, still writes "0".
		context.write(_aggKey, new Text(""+sum));
	}
	
	@Override
	public Text reduce(Text _key, Iterable<Text> values, Reducer.Context context) throws IOException, InterruptedException 
	{
		
		long sum = 0;
		for (Text value : values) {
			try{
				long val = Long.parseLong(value.toString());
				sum += val;
			} catch (NumberFormatException ex) { 
				Logger.getLogger(StatusCodeURLNumber.class.getName()).log(Level.WARNING, _key+": "+ex.getMessage());
			}
		}
		// The sum goes to the context; the method itself returns null.
		context.write(_key, new Text(""+sum));
		
		return null;
	}

	@Override
	public Filter buildFilter() {
		return null;
	}

	@Override
	public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) 
	{
		List<WritableComparable> l = new ArrayList<WritableComparable>();
		String statusCode = resource.getStatusCode();
		// Mapping a missing code to "null" keeps such resources counted under one shared key
		// instead of dropping them.
		if(statusCode == null)
			statusCode = "null";
		l.add(new Text(statusCode));
		Pair ret = new Pair();
		ret.setFirst(l);
		ret.setSecond(ONE);
		return ret;
	}

}
