/*
 * Specializes ArchiveFileBulkLoadWithViewsAndCoProcessor for ResourceWarcInputFormat and passes
 * the ".warc.gz" suffix to its constructor.
 */
package net.alribex.mapred;

import net.alribex.mapred.reader.ResourceWarcInputFormat;

public class WarcBulkLoadWithViewsAndCoProcessor extends ArchiveFileBulkLoadWithViewsAndCoProcessor<ResourceWarcInputFormat>{
    public WarcBulkLoadWithViewsAndCoProcessor() {
        super(".warc.gz");
    }
}
