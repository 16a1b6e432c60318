/*
 * Specializes ArchiveFileBulkLoadWithViews for ResourceWarcInputFormat and passes the ".warc.gz"
 * suffix to it.
 */
package net.alribex.mapred;

import net.alribex.mapred.reader.ResourceWarcInputFormat;

public class WarcBulkLoadWithViews extends ArchiveFileBulkLoadWithViews<ResourceWarcInputFormat>{
    public WarcBulkLoadWithViews() {
        super(".warc.gz");
    }
}
