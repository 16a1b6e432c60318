/*
 * Lists where content lives for resources whose content is kept outside HBase. map keys each such
 * resource by its URL and crawl id and uses the content path as the value. reduce writes every
 * value for a key unchanged, so a key seen several times yields several lines.
 */
package net.alribex.aggregation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Reducer;

public class UrlContentPath extends Aggregation<Text, Text, Text, Text> {

	@Override
	public void setAggregationName() {
		this.name = "UCP";
	}
	

	@Override
	public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) 
	{
		List<WritableComparable> l = new ArrayList<WritableComparable>();
		Pair ret = null;
		// Resources whose content is in HBase, and resources without a URL, produce a null pair.
		if(!resource.isContentInHBase()){
			String url = resource.getKey();
			String cp = resource.getContentPath();
			String crawl = resource.getQualifierValue("meta","crawlId");
			// A missing crawl id is kept as "null", as the other crawl-id aggregations do.
			if (crawl == null)
				crawl = "null";
			if(url != null){
				l.add(new Text(url));
				l.add(new Text(crawl));
				ret = new Pair();
				ret.setFirst(l);
				ret.setSecond(new Text(cp));
			}
		}
		return ret;
		
	}

	@Override
	public Text reduce(Text _key, Iterable<Text> values, Reducer.Context context) throws IOException, InterruptedException 
	{
		for (Text value : values) {
			context.write(_key, value);
		}
		return null;
	}

	@Override
	public Filter buildFilter() {
		return null;
	}

}
