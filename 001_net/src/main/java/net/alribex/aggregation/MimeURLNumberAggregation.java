/*
 * Counts resources per MIME type. It takes the stored detected MIME when present and otherwise
 * runs a shared MimeTypeExtractor on the content and records the result on the resource. Each
 * resource maps to a one-element key with the value "1", and summing is inherited from
 * DomainURLNumberAggregation. The crawl-id and original-MIME subclasses reuse or replace getMime
 * for their keys.
 */
package net.alribex.aggregation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.extraction.impl.MimeTypeExtractor;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

public class MimeURLNumberAggregation extends DomainURLNumberAggregation {

    /**
     * One static extractor is shared by every instance and subclass, built with a new
     * Configuration.
     */
    public static Extractor mimeEx = new MimeTypeExtractor("mimeDetection", new Configuration());

    @Override
    public void setAggregationName() {
        name = "MimeNumber";
    }

    @Override
    public Filter buildFilter() {
        return null;
    }

    /**
     * Returns null when no MIME is stored and there is no content to inspect. On
     * ExtractionException the error is logged and null is returned, which map turns into "null".
     */
    public String getMime(ResourceVersion resource) {
        String detectedMime = resource.getDetectedMime();

        if (detectedMime == null) {
	    if (resource.getContent() == null) {
		return null;
	    }

            try {
                ExtractionResult extract = mimeEx.extractVersion(resource);

                detectedMime = extract.getFeature("detectedMime").getValue().toString();
                // Records the extracted value on the resource under the "meta" family as
                // "detectedMime".
                resource.setQualifierValue("meta", "detectedMime", detectedMime == null ? "null" : detectedMime);
            } catch (ExtractionException ex) {
                Logger.getLogger(MimeURLNumberAggregation.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return detectedMime;
    }

    @Override
    public Pair<List<WritableComparable>, Text> map(ResourceVersion resource) {
        String detectedMime = getMime(resource);


        if (detectedMime == null) {
            detectedMime = "null";
        }
        Pair ret = new Pair();
        List<WritableComparable> list = new ArrayList<WritableComparable>();
        list.add(new Text(detectedMime));
        ret.setFirst(list);
        ret.setSecond(new Text("1"));
        return ret;
    }
}
