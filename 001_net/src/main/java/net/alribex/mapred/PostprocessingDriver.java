/*
 * Builds a MapReduce job that scans one HBase collection through a set of extraction views and
 * writes HFiles for incremental loading, and bulk-loads such HFiles into a table. createJob merges
 * the views into one filter and one input schema and hands both to a
 * PostprocessingViewComputation. It then lets ResourceColl create the job on the collection's
 * table and writes the view names and factories into the job configuration. loadIncrementalFiles
 * takes a directory of HFiles, such as the job's output, loads it into the table and removes it.
 */
package net.alribex.mapred;

import java.io.IOException;
import java.util.Map;

import net.alribex.IMConfiguration;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.RowSchema;
import net.alribex.mapred.views.PostprocessingViewComputation;
import net.alribex.utils.HdfsDir;
import net.alribex.views.ExtractionView;
import net.alribex.views.ExtractionViewFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.mapred.JobPriority;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class PostprocessingDriver {

    private static final Log LOG = LogFactory.getLog(PostprocessingDriver.class);

    /**
     * Convenience overload that uses a fresh PostprocessingViewComputation as the view runtime.
     */
    public static Job createJob(String collection, Map<String, ExtractionViewFactory> views, String jobnamePrefix, Path output, Configuration conf, Path... libraries) throws Exception {
        return createJob(collection, views, jobnamePrefix, output, conf, new PostprocessingViewComputation(), libraries);
    }

    public static Job createJob(String collection, Map<String, ExtractionViewFactory> views, String jobnamePrefix, Path output, Configuration conf, PostprocessingViewComputation viewRuntime, Path... libraries) throws Exception {

        // The job name is the prefix, a space, then each factory's name followed by a colon; for
        // prefix "pp" and views named a and b it becomes "pp a:b:", in the map's iteration order.
        String jobname = jobnamePrefix + " ";

        RowSchema inputSchema = new RowSchema();
        // MUST_PASS_ONE makes the combined filter accept a row when any one view's filter accepts
        // it, so the scan reads the union of what the views select.
        FilterList fl = new FilterList(FilterList.Operator.MUST_PASS_ONE);

        for (ExtractionViewFactory factory : views.values()) {
            ExtractionView view = factory.instantiateView(conf);
            fl.addFilter(view.getFilter());
            // The input fields of all views are merged into one schema, so each view's columns are
            // present in the scanned rows.
            inputSchema.addToSchema(view.getInputFields());
            jobname += factory.getName() + ":";
        }

        viewRuntime.addAddonSchema(inputSchema);
        viewRuntime.setFilter(fl);

        ResourceColl coll = new ResourceColl(conf);
        coll.useTable(collection);
        Job job = coll.createJob(viewRuntime, jobname);
        // Sets the job up to write HFiles partitioned and sorted to match the regions of the table
        // chosen by useTable above, which is the layout the bulk load expects.
        HFileOutputFormat.configureIncrementalLoad(job, coll.getTable());

        FileOutputFormat.setOutputPath(job, output);
        viewRuntime.setupJobBasic(job, true);
        // Map speculative execution is switched off, so no map task is run twice at the same time.
        job.getConfiguration().setBoolean("mapred.map.tasks.speculative.execution", false);
        job.setSortComparatorClass(ImmutableBytesWritable.Comparator.class);
        job.getConfiguration().set("mapred.job.priority", JobPriority.HIGH.toString());

        for (Path library : libraries) {
            DistributedCache.addFileToClassPath(library, job.getConfiguration());
        }

        job.getConfiguration().set("im.mapreduce.postprocess.table.name", collection);
        // A slowstart fraction of 1 makes reducers start only after all map tasks have completed.
        job.getConfiguration().set("mapred.reduce.slowstart.completed.maps", "1");
        // Stores the view names, and in the loop below each view's factory keyed by collection and
        // view name, in the job configuration.
        IMConfiguration.setViews(job.getConfiguration(), views.keySet().toArray(new String[0]));

        for (Map.Entry<String, ExtractionViewFactory> entry : views.entrySet()) {
            String viewName = entry.getKey();
            ExtractionViewFactory factory = entry.getValue();
            IMConfiguration.setExtractionViewFactory(job.getConfiguration(), collection, viewName, factory);
        }

        return job;
    }

    /**
     * Bulk-loads the HFiles under data into table, after opening read, write and execute
     * permission for owner, group and others on the whole directory tree.
     */
    public static void loadIncrementalFiles(Path data, HTable table, Configuration conf) throws Exception {
        final FileSystem fs = FileSystem.get(conf);
        final LoadIncrementalHFiles loader = new LoadIncrementalHFiles(conf);

        HdfsDir outputHdfsDir = new HdfsDir(fs, data);
        outputHdfsDir.setPermissionsRecursive(new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL));

        // On an IOException a warning is logged and the load is tried once more; a second failure
        // propagates to the caller. The finally block deletes the directory whether the load
        // succeeds or fails, so its files cannot be loaded again from there.
        try {
            loader.doBulkLoad(data, table);
        } catch (IOException e) {
            LOG.warn("Bulk import of HFiles failed!");
            loader.doBulkLoad(data, table);
        } finally {
            //Always remove the directory
            outputHdfsDir.delete();
        }
    }
}
