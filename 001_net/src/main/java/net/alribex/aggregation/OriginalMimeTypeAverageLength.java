/*
 * Averages content length per original MIME type by reusing MimeTypeAverageLength and swapping
 * getMime to the resource's own stored MIME instead of the detected one.
 */
package net.alribex.aggregation;

import net.alribex.hbase.ResourceVersion;

public class OriginalMimeTypeAverageLength extends MimeTypeAverageLength {

    @Override
    public String getMime(ResourceVersion resource) {
        return resource.getMime();
    }

    @Override
    public void setAggregationName() {
        name = "OriginalMimeAvgLen";
    }
}
