/*
 * Exports resource versions as HBase Put records into one Snappy block-compressed SequenceFile per
 * reduce task, under /exchange/export/<ingestion name>/<job id>. configure must run first, because
 * it sets the file system, target directory and file name that every later step uses. process
 * sorts each resource's versions and appends every version without a meta:resourcePointer value;
 * the writer opens on the first such record. The file is written under a name ending in
 * "-in-progress", and finish closes it and renames it to the plain task name. readFile and main
 * print a written file for inspection.
 */
package net.alribex.coprocessor;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.hbase.CoProcessor;
import net.alribex.hbase.CoProcessorException;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceColl;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.Version;
import net.alribex.utils.HdfsDir;
import net.alribex.utils.TrackerNumber;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.SnappyCodec;
import org.apache.hadoop.mapreduce.Reducer;

public class PutMaterializationCoProcessor implements CoProcessor {

    /**
     * Running total of appended records for this instance; it is only reported in the log line
     * written by finish.
     */
    long recordsMaterialized = 0;
    /**
     * Stays null until the first record is written, so finish creates and renames nothing for a
     * task that exported no versions.
     */
    SequenceFile.Writer fileWriter;
    Configuration conf;
    public static String PROGRESS_SUFFIX = "-in-progress";
    public static String PATH_PREFIX = "/exchange/export";
    public static String PATH_CONF_REF = "im.ingestion.materialize";
    Path targetDir;
    private String fileName;
    FileSystem fs;
    TrackerNumber tracker = new TrackerNumber();

    @Override
    public RowSchema getReferenceSchema() {
        // The schema is empty because process only reads the updated resource's own versions and
        // never uses the reference.
        return new RowSchema();
    }

    @Override
    public RowSchema getOutputSchema() {
        return new RowSchema();
    }

    @Override
    public void configure(Reducer.Context ctx, Configuration conf) {
        this.conf = conf;
        String basePath = ResourceColl.getIngestionNameFromConfiguration(conf);
        // Rejecting an empty name stops files from landing directly under PATH_PREFIX, where tasks
        // of different ingestions would collide.
        if (basePath.isEmpty()) {
            throw new RuntimeException("Base path for materialization not set.");
        }
        try {
            fs = FileSystem.get(conf);
        } catch (IOException ex) {
            Logger.getLogger(PutMaterializationCoProcessor.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
        // For example, ingestion name "daily" and job id job_1_0001 give
        // /exchange/export/daily/job_1_0001, shared by all tasks of the job.
        targetDir = new Path(new Path(PATH_PREFIX, basePath), ctx.getJobID().toString());
        // Permissions are opened only when createDir returns true; a failure to set them is logged
        // and configuration goes on.
        if (HdfsDir.createDir(fs, targetDir)) {
            try {
                HdfsDir dir = new HdfsDir(fs, targetDir);
                dir.setPermissionsRecursive(new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL));
            } catch (IOException ex) {
                Logger.getLogger(PutMaterializationCoProcessor.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage());
            }
        }
        // Uses the task id rather than the attempt id, so a retried attempt writes the same name
        // and initFile clears the earlier attempt's leftovers.
        fileName = ctx.getTaskAttemptID().getTaskID().toString();
    }

    @Override
    public Resource process(Resource updatedResource, ResourceVersion reference) throws CoProcessorException {
        // The TreeMap appends Puts in Version order; versions that compare equal collapse to the
        // last one put.
        TreeMap<Version, ResourceVersion> sortedVersions = new TreeMap<>();
        Collection<ResourceVersion> versions = updatedResource.getRowVersions(ResourceVersion.class);
        for (ResourceVersion resourceVersion : versions) {
            sortedVersions.put(resourceVersion.getVersion(), resourceVersion);
        }

        for (ResourceVersion currentVersion : sortedVersions.values()) {
            // Versions carrying a resourcePointer had their content stripped by
            // SimilarityDeduplicationCoProcessor, so only versions that hold content are exported.
            if (!currentVersion.hasQualifierValue("meta", "resourcePointer")) {
                try {
                    flushToFile(currentVersion);
                } catch (IOException ex) {
                    Logger.getLogger(PutMaterializationCoProcessor.class.getName()).log(Level.SEVERE, null, ex);
                    // Rethrown unchecked, because process may only throw CoProcessorException;
                    // this fails the task instead of leaving a partial file.
                    throw new RuntimeException(ex);
                }
            }
        }
        // The resource is returned unmodified; exporting has no effect on what later processors
        // see.
        return updatedResource;
    }

    @Override
    public void finish() {
        try {
            tracker.startTrackerMilis("finish");
            if (fileWriter != null) {
                // Syncing and closing before the rename means the final name only appears once all
                // data is flushed.
                fileWriter.syncFs();
                fileWriter.close();

                Path filePath = new Path(targetDir, fileName);
                Path fileInProgressPath = new Path(targetDir, fileName + PROGRESS_SUFFIX);
                fs.rename(fileInProgressPath, filePath);
                Logger.getLogger(PutMaterializationCoProcessor.class.getName()).info(
                        "Records flushed to file: " + filePath + " : " + recordsMaterialized);
                try {
                    HdfsDir dir = new HdfsDir(fs, targetDir);
                    // Applied again so the newly renamed file gets the same open permissions as
                    // the directory.
                    dir.setPermissionsRecursive(new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL));
                } catch (IOException ex) {
                    Logger.getLogger(PutMaterializationCoProcessor.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage());
                }
            }
            tracker.endTrackerMilis("finish");
        } catch (IOException ex) {
            Logger.getLogger(PutMaterializationCoProcessor.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Runs even when closing or renaming failed, so timing totals are always printed.
            tracker.outProgressAll(true);
        }
    }

    private void flushToFile(ResourceVersion version) throws IOException {
        // Opens the writer lazily on the first exported record.
        if (fileWriter == null) {
            initFile();
        }

        tracker.startTrackerMilis("flusToFile");
        Put p = new Put(version.getKeyRaw());

        version.addToPut(p, null);
        fileWriter.append(new Text(version.getKey()), p);

        recordsMaterialized++;
        tracker.endTrackerMilis("flusToFile");
    }

    /**
     * Opens the in-progress output file, replacing any existing one
     * 
     * @throws IOException
     */
    private void initFile() throws IOException {
        tracker.startTrackerMilis("initFile");
        // Both names are removed first, so output from an earlier attempt of the same task is
        // never mixed with this one.
        Path filePath = new Path(targetDir, this.fileName);
        Path fileInProgressPath = new Path(targetDir, this.fileName + PROGRESS_SUFFIX);

        if (fs.exists(filePath)) {
            fs.delete(filePath, true);
        }
        if (fs.exists(fileInProgressPath)) {
            fs.delete(fileInProgressPath, true);
        }

        // Records use the version key as Text and the Put built from the raw key; readFile expects
        // these same key and value classes.
        fileWriter = SequenceFile.createWriter(fs, conf, fileInProgressPath,
                Text.class, Put.class, SequenceFile.CompressionType.BLOCK, new SnappyCodec());
        tracker.endTrackerMilis("initFile");
    }

    /**
     * Prints each record's running count and key, then for each family its qualifiers with value
     * lengths in bytes, not the values themselves.
     */
    public static void readFile(String path) throws IOException {
        Configuration conf = new Configuration();
        SequenceFile.Reader reader = new SequenceFile.Reader(FileSystem.get(conf), new Path(path), conf);
        Text key = new Text();
        Put value = new Put();
        int counter = 0;
        while (reader.next(key, value)) {
            counter++;
            System.out.println(counter + ":  " + key);
            for (byte[] mapBytes : value.getFamilyMap().keySet()) {
                System.out.print("f: " + Bytes.toString(mapBytes) + " -- ");
                List<KeyValue> get = value.getFamilyMap().get(mapBytes);
                for (KeyValue kv : get) {
                    System.out.print(Bytes.toString(kv.getQualifier()) + "(" + kv.getValue().length + ")" + ", ");
                }
                System.out.println("");
            }
        }
    }

    public static void main(String[] args) throws IOException {
        // Expects the file path as the first argument.
        readFile(args[0]);
    }
}
