/*
 * Counts resources per crawl id and status code. map keys each resource by both, using "null" for
 * a missing one, with a value of "1" that the inherited combine and reduce sum.
 */
package net.alribex.aggregation;

import java.util.ArrayList;
import java.util.List;

import net.alribex.extraction.impl.HTMLTextExtractor;
import net.alribex.extraction.impl.MimeTypeExtractor;
import net.alribex.extractor.Extractor;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

public class UrlShingleParent extends StatusCodeURLNumber
{
    Configuration conf = new Configuration();
    public static Extractor mimeEx;
    public static Extractor textEx;
    
	@Override
	public void setAggregationName() {
		this.name = "UrlShingleParent";
		 // The extractors are static, so all instances share them, and each call to
		 // setAggregationName replaces them for every instance; both are built with this
		 // instance's conf.
		 mimeEx = new MimeTypeExtractor("mimeDetection", conf);
                textEx = new HTMLTextExtractor("htmlText", conf);
		
	}
	
	@Override
	public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) 
	{
		resource.getKey();
		Pair ret = new Pair();
		String crawlId = resource.getQualifierValue("meta","crawlId");
		if(crawlId == null)
			crawlId = "null";
		String statusCode = resource.getStatusCode();

		if(statusCode == null)
			statusCode = "null";
                List<WritableComparable> list = new ArrayList<WritableComparable>();
                list.add(new Text(crawlId));
                list.add(new Text(statusCode));
		ret.setFirst(list);
                ret.setSecond(new Text("1"));
		return ret;
		
	}

}
