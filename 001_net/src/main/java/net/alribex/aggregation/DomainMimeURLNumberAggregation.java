/*
 * Counts resources per domain and detected MIME type. MIME strings are normalized with
 * validateMimeType so that malformed values collapse into one "non-valid-mime" bucket. The summing
 * combine and reduce come from DomainURLNumberAggregation. The static validateMimeType is also
 * called by the MIME-length and original-MIME aggregations.
 */
package net.alribex.aggregation;

import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

public class DomainMimeURLNumberAggregation extends DomainURLNumberAggregation {

    @Override
    public void setAggregationName() {
        name = "DomainMimeNumber";
    }

    @Override
    public Filter buildFilter() {
        return null;
    }
    
    /**
     * Null maps to "null". A value longer than 45 characters, without a slash, or containing "</"
     * becomes "non-valid-mime". Anything else passes unchanged, so "text/html" stays as it is and
     * "html" becomes "non-valid-mime".
     */
    public static String validateMimeType(String mime) {
	if (mime == null) {
	    return "null";
	} else if (mime.length() > 45 || !mime.contains("/") || mime.contains("</")) {
	    return "non-valid-mime";
	} else {
	    return mime;
	}
    }
    
    @Override
    public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) {
        String key = resource.getKey();
        String domain = getDomain(key);
        Pair ret = new Pair();
        // Uses only the stored detected MIME, without the extraction fallback in
        // MimeURLNumberAggregation.getMime.
        String detectedMime = resource.getDetectedMime();
        if (detectedMime == null){
	    detectedMime = "null";
	}
	
	detectedMime = validateMimeType(detectedMime);
        
        List<WritableComparable> list = new ArrayList<WritableComparable>();
        list.add(new Text(domain));
        list.add(new Text(detectedMime));
        ret.setFirst(list);
        ret.setSecond(new Text("1"));
        return ret;

    }
}
