/*
 * Runs the archive bulk load with views over combined ARC input, passing the .arc.gz suffix to the
 * parent constructor.
 */
package net.alribex.mapred;

import net.alribex.mapred.reader.ResourceCombinedArcInputFormat;

public class CombinedArcBulkLoadWithViews extends ArchiveFileBulkLoadWithViews<ResourceCombinedArcInputFormat>{
    public CombinedArcBulkLoadWithViews(){
	super(".arc.gz");
    }
}
