/*
 * Counts resources per crawl id and MIME type. The MIME type comes from the inherited getMime,
 * which can fall back to detection on the content. Each resource yields the key (crawl id, mime)
 * with the value "1", and the inherited combine and reduce sum those values.
 */
package net.alribex.aggregation;

import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

public class CrawlidMimeURLNumber extends MimeURLNumberAggregation {

    @Override
    public void setAggregationName() {
        name = "CrawlidMimeNumber";
    }

    @Override
    public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) {
        String detectedMime = getMime(resource);

        // Both missing parts are replaced by the text "null", so the key always has two entries,
        // with crawl id first and mime second.
        if (detectedMime == null) {
            detectedMime = "null";
        }
        String crawlId = resource.getQualifierValue("meta", "crawlId");
        if (crawlId == null) {
            crawlId = "null";
        }

        Pair ret = new Pair();
        List<WritableComparable> list = new ArrayList<WritableComparable>();
        list.add(new Text(crawlId));
        list.add(new Text(detectedMime));
        ret.setFirst(list);
        ret.setSecond(new Text("1"));
        return ret;
    }
}
