/*
 * Counts resources per crawl id and the status code stored on the resource. Map emits the two-part
 * key (crawl id, status code) with the value "1", and combining and reducing are inherited from
 * StatusCodeURLNumber.
 */
package net.alribex.aggregation;

import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

public class CrawlidSCURLNumber extends StatusCodeURLNumber {

    @Override
    public void setAggregationName() {
        name = "CrawlSCNumber";
    }

    @Override
    public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) {
        resource.getKey();
        Pair ret = new Pair();
        String crawlId = resource.getQualifierValue("meta", "crawlId");


        if (crawlId == null) {
            crawlId = "null";
        }
        String statusCode = resource.getStatusCode();

        // A missing status code also becomes "null", so the key is always complete. For example,
        // crawl id "c1" with no status gives the key ("c1", "null") and the value "1".
        if (statusCode == null) {
            statusCode = "null";
        }
        List<WritableComparable> list = new ArrayList<WritableComparable>();
        list.add(new Text(crawlId));
        list.add(new Text(statusCode));
        ret.setFirst(list);
        ret.setSecond(new Text("1"));
        return ret;

    }
}
