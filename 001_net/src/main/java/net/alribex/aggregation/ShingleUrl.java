/*
 * Counts resources per text fingerprint. map turns the meta:textFingerprint bytes into a
 * space-separated string key, paired with the inherited ONE value, and returns null for resources
 * without a fingerprint. combine and reduce both parse each value as a long and add the values up,
 * so reduce can sum partial counts from combine again. Values that fail to parse are logged and
 * left out of the sum.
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

public class ShingleUrl extends Aggregation<Text, Text, Text, Text> {

	@Override
	public void setAggregationName() {
		this.name = "ShingleUrl";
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
		// The sum is written even when every value failed to parse, giving "0".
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
		context.write(_key, new Text(""+sum));
		return null;
	}
        
        public Text reduce2(Text _key, Iterable<Text> values, Reducer.Context context) throws IOException, InterruptedException 
	{
                for(Text value: values)
                
		context.write(_key, value);
		return null;
	}

	@Override
	public Filter buildFilter() {
		return null;
	}

	public String getShingle(ResourceVersion resource) {
		byte[] textFingeprint = resource.getQualifierValue("meta", "textFingerprint");
		String ret = null;
		if(textFingeprint!=null) {
			// Each byte is written as a signed decimal, so the bytes {1, -2, 3} become "1 -2 3";
			// trim removes the trailing space.
			StringBuilder sb = new StringBuilder();
			for(byte b : textFingeprint)
				sb.append(b).append(" ");
			ret = sb.toString().trim();
		}
		return ret;
	}
	
	@Override
	public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) 
	{
		List<WritableComparable> l = new ArrayList<WritableComparable>();
		String shingle = getShingle(resource);
		Pair ret = null;
		
		// A resource without a fingerprint yields a null pair instead of a key.
		if(shingle != null)
		{
			l.add(new Text(shingle));
			ret = new Pair();
			ret.setFirst(l);
			ret.setSecond(ONE);
		}
		
		return ret;
		
	}

}
