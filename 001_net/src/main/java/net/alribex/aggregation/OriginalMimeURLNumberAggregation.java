/*
 * Counts resources per original MIME type. getMime reads the resource's own MIME, normalized by
 * validateMimeType, so no detection runs and null becomes "null".
 */
package net.alribex.aggregation;

import net.alribex.hbase.ResourceVersion;

public class OriginalMimeURLNumberAggregation extends MimeURLNumberAggregation {

    @Override
    public void setAggregationName() {
	name = "OriginalMimeNumber";
    }

    @Override
    public String getMime(ResourceVersion resource) {
	String mime = resource.getMime();
	return DomainMimeURLNumberAggregation.validateMimeType(mime);
    }
}
