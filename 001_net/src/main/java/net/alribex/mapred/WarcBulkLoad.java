/*
 * Specializes ArchiveFileBulkLoad for ResourceWarcInputFormat and passes the ".warc.gz" suffix.
 */
package net.alribex.mapred;

import net.alribex.mapred.reader.ResourceWarcInputFormat;

public class WarcBulkLoad extends ArchiveFileBulkLoad<ResourceWarcInputFormat>{
    public WarcBulkLoad() {
        super(".warc.gz");
    }
}
