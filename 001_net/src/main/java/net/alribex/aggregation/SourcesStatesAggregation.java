/*
 * Counts resources by their meta:refreshState value, reusing the inherited combine and reduce to
 * sum the per-resource values. map asks getQualifier for the grouping key, so a subclass can
 * change the key by overriding getQualifier alone.
 */
package net.alribex.aggregation;

import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

public class SourcesStatesAggregation extends StatusCodeURLNumber {

	@Override
	public void setAggregationName() {
		this.name = "sourcesStates";
	}

	public Text getQualifier(ResourceVersion resource){
		Object qualifierValue = resource.getQualifierValue("meta", "refreshState");
		if(qualifierValue == null){
			// placeholder key instead of a null one
			return new Text(""+Long.MIN_VALUE);
		}
		// The value must be an Integer, the type declared for refreshState in createInputSchema;
		// any other type throws ClassCastException.
		return new Text(((Integer)qualifierValue).toString());
	}
	
	@Override
	public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) 
	{
		List<WritableComparable> l = new ArrayList<WritableComparable>();
		Text value = getQualifier(resource);
		// The key is copied into a fresh Text before it is added to the list.
		l.add(new Text(value.toString()));
		Pair ret = new Pair();
		ret.setFirst(l);
		ret.setSecond(ONE);
		return ret;
		
	}

	/**
	 * Declares four meta qualifiers, each with its Java type, as a row schema.
	 */
	public static RowSchema createInputSchema(){
		
		RowSchema schema = new RowSchema();
		schema.addQualifier("forceCrawl","meta", Long.class);
		schema.addQualifier("refreshRate","meta", Long.class);
		schema.addQualifier("crawlSubmit","meta", Long.class);
		schema.addQualifier("refreshState","meta", Integer.class);
		
		return schema;
	}

	
}
