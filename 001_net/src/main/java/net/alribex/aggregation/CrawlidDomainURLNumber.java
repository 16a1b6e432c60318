/*
 * Counts resources per crawl id and domain. Map turns each resource into a two-part key, crawl id
 * then domain, with the shared count ONE, and the summing combine and reduce inherited from
 * DomainURLNumberAggregation add those counts up.
 */
package net.alribex.aggregation;

import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

public class CrawlidDomainURLNumber extends DomainURLNumberAggregation {

    @Override
    public void setAggregationName() {
        name = "CrawlidDomNumber";
    }

    @Override
    public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) {
        String key = resource.getKey();
        String domain = getDomain(key);
        String crawlId = resource.getQualifierValue("meta", "crawlId");

        // A missing crawl id becomes the literal text "null", so such resources are still counted
        // together under one key.
        if (crawlId == null) {
            crawlId = "null";
        }

        List<WritableComparable> l = new ArrayList<WritableComparable>();
        l.add(new Text(crawlId));
        l.add(new Text(domain));
        Pair ret = new Pair();
        ret.setFirst(l);
        ret.setSecond(ONE);
        return ret;
    }

}
