/*
 * Binds the archive bulk load to ResourceArcInputFormat for .arc.gz files.
 */
package net.alribex.mapred;

import net.alribex.mapred.reader.ResourceArcInputFormat;

public class ArcBulkLoad  extends ArchiveFileBulkLoad<ResourceArcInputFormat> {

	public ArcBulkLoad() {
		super(".arc.gz");
	}

}
