/*
 * Binds the views-and-coprocessor bulk load to ResourceArcInputFormat, accepting only .arc.gz
 * input files.
 */
package net.alribex.mapred;

import net.alribex.mapred.reader.ResourceArcInputFormat;

public class ArcBulkLoadWithViewsAndCoProcessor extends ArchiveFileBulkLoadWithViewsAndCoProcessor<ResourceArcInputFormat>{

	public ArcBulkLoadWithViewsAndCoProcessor() {
		super(".arc.gz");
	}

}
