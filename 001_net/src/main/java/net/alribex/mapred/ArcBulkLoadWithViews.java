/*
 * Binds the views bulk load to ResourceArcInputFormat, accepting only .arc.gz files.
 */
package net.alribex.mapred;

import net.alribex.mapred.reader.ResourceArcInputFormat;

public class ArcBulkLoadWithViews extends ArchiveFileBulkLoadWithViews<ResourceArcInputFormat> {

	public ArcBulkLoadWithViews() {
		super(".arc.gz");
	}

}
