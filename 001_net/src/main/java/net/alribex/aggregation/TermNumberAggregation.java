/*
 * Groups documents by how many tokens their baseline:textContent holds. map splits the text on
 * single spaces and tabs and emits the token count as the key, with an empty Text value. Resources
 * without text yield a null pair. reduce writes how many values arrived for each key.
 */
package net.alribex.aggregation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Reducer;

public class TermNumberAggregation extends Aggregation<Text, Text, Text, Text> {

	@Override
	public void setAggregationName() {
		this.name = "TermNumber";
	}
	
	@Override
	public void combine(AggregationKeyMultiple _aggKey, 
			Iterable<Text> values, Reducer.Context context) throws IOException, InterruptedException 
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	
	public int tokenizer(String text){
		// Each separator splits once, so runs of separators add empty tokens: "a  b" counts 3 and
		// an empty string counts 1, while split drops trailing empty tokens.
		String[] split = text.split("[\t ]"); //space and tabulation
		return split.length;
		
	}
	
	@Override
	public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) 
	{
		List<WritableComparable> l = new ArrayList<WritableComparable>();
		String text = resource.getQualifierValue("baseline", "textContent");
		if(text != null){
			l.add(new IntWritable(tokenizer(text)));
			Pair ret = new Pair();
			ret.setFirst(l);
			ret.setSecond(new Text(""));
			return ret;
		}
		return null;
	}

	@Override
	public Text reduce(Text _key, Iterable<Text> values, Reducer.Context context) throws IOException, InterruptedException 
	{
		long sum = 0;
		for (Text value : values) {
			// Values are counted, not parsed, because map emits them empty.
			sum++;
		}
		context.write(_key, new Text(""+sum));
		return null;
	}

	@Override
	public Filter buildFilter() {
		return null;
	}
	
	

}
