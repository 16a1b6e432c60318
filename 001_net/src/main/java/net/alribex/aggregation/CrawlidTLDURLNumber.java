/*
 * Groups resources by crawl id and the domain returned by the getDomain inherited through
 * TLDURLNumberAggregation. Each resource yields that two-part key with the count ONE for the
 * inherited summing steps.
 */
package net.alribex.aggregation;

import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

public class CrawlidTLDURLNumber extends TLDURLNumberAggregation {

    @Override
    public void setAggregationName() {
        name = "CrawlidTLDNumber";
    }

    @Override
    public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) {
        String key = resource.getKey();
        String domain = getDomain(key);
	String crawlId = resource.getQualifierValue("meta", "crawlId");
	
	// A missing crawl id is counted under the text "null" rather than dropped.
	if (crawlId == null) {
	    crawlId = "null";
	}
	
        // Key order is crawl id first, then domain; other crawl-id aggregations here use the same
        // order.
        List<WritableComparable> l = new ArrayList<WritableComparable>();	
        l.add(new Text(crawlId));
        l.add(new Text(domain));
        Pair ret = new Pair();
        ret.setFirst(l);
        ret.setSecond(ONE);
        return ret;
    }

}
