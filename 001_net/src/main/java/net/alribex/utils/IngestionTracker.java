package net.alribex.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class managing recording of successful/failed ingestions. Creates a log
 * directory for each dataset being ingested. The log directory contains log
 * files with an in-progress/completed/failed marker. Each log file contains a
 * list (one per line) of the files of a batch.
 *
 * Log files with "COMPLETED" form the history of known good input files; they
 * are read when a new batch is selected.
 *
 * Methods of this class MIGHT throw IOExceptions when the file system returns
 * errors. These should be reported by the classes using this class.
 */
public class IngestionTracker {

    // marker files for various ingestion steps
    public final static String IN_PROGRESS_SUFFIX = "INPROGRESS";
    public final static String COMPLETED_SUFFIX = "COMPLETED";
    public final static String FAILED_SUFFIX = "FAILED";

    // directory where logs are stored within each dataset directory
    private static final String LOG_DIRECTORY = "audit_log/";
    private static final Logger LOG = LoggerFactory.getLogger(IngestionTracker.class);
    /**
     * Log names are ingestionName_batch_STATE; the name pattern admits no underscore, so the three
     * groups split unambiguously.
     */
    private static final Pattern LOG_NAME_PARSER = Pattern.compile("^([a-zA-Z0-9\\-]+)_([0-9]+)_(INPROGRESS|COMPLETED|FAILED)$");
    private FileSystem fs;
    private Path datasetDirectory;
    private Path auditLogDirectory;
    private String ingestionName;

    /**
     * Generate a new tracker for a given dataset directory. If there is no log
     * folder for this dataset, one will be created.
     *
     * @param dataset Path to dataset directory (must de a directory)
     * @param fs File system to use
     * @param ingestionName Name of the ingestion
     */
    public IngestionTracker(Path dataset, FileSystem fs, String ingestionName) {
        this(dataset, fs, ingestionName, true);
    }

    public IngestionTracker(Path dataset, FileSystem fs, String ingestionName, boolean createLogDir) {
        this.fs = fs;
        this.datasetDirectory = dataset;
        this.auditLogDirectory = new Path(datasetDirectory, LOG_DIRECTORY);
        this.ingestionName = ingestionName;
        // Names with underscores or other characters would break the log name pattern; the empty
        // name is accepted.
        if (!isValidIngestionName(ingestionName)) {
            throw new IllegalArgumentException("Ingestion name contains illegal characters: \"" + ingestionName + "\"");
        }
        try {
            // does path exist and is it a directory?
            if (!fs.isDirectory(datasetDirectory)) {
                throw new IllegalArgumentException("Dataset path does not describe a directory: " + datasetDirectory);
            }
            if (fs.exists(auditLogDirectory) && !fs.isDirectory(auditLogDirectory)) {
                throw new IllegalStateException("Audit log directory is not a directory: " + auditLogDirectory);
            }
            // create empty directory if there is none
            if (!fs.exists(auditLogDirectory)) {
                if (!createLogDir) {
                    throw new IOException("Log directory does not exist for this dataset: " + auditLogDirectory);
                }
                // The log directory is created group-writable so ingestions run by other users of
                // the group can write their logs.
                fs.mkdirs(auditLogDirectory);
                // everything for the group, read for the others
                fs.setPermission(auditLogDirectory, new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.READ_EXECUTE));
            }
        } catch (IOException e) {
            // cannot deal with any IO errors
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns next batch number by looking for the highest numbered log and
     * adding one to it. If there are no logs we will start at 0
     *
     * @return the next batch number
     * @throws IOException
     */
    public int getBatchNumber() throws IOException {
        // Starts at -1 so an empty log directory yields batch 0; in-progress and failed logs count
        // too, so their numbers are never reused.
        int maxBatchNumber = -1;
        List<Path> logs = getAuditFiles();
        for (Path path : logs) {
            String fileName = path.getName();
            Matcher matcher = LOG_NAME_PARSER.matcher(fileName);
            // getAuditFiles only returns names that match, so group(2) is always set; a batch
            // number beyond int range makes parseInt throw.
            matcher.matches();
            int batchNumber = Integer.parseInt(matcher.group(2));
            if (batchNumber > maxBatchNumber) {
                maxBatchNumber = batchNumber;
            }
        }
        return maxBatchNumber + 1;
    }

    /**
     * Return a batchMax large set of files from the available files that
     * were in no previous completed log file.
     *
     * @param availableFiles List of all files
     * @param batchMax Maximum number of files to return
     * @return List of files to be returned
     * @throws IOException on error reading log files
     */
    public List<Path> getIngestionBatchFiles(List<Path> availableFiles, int batchMax) throws IOException {
        List<Path> processedFiles;

        // read old processed files
        processedFiles = readLogFiles(COMPLETED_SUFFIX);
        LOG.info("Processed set size: " + processedFiles.size());

        HashSet<Path> available = new HashSet<>(availableFiles);
        for (Path processed : processedFiles) {
            available.remove(processed);
        }

        LOG.info("Candidates set size: " + available.size());
        // With no more candidates than batchMax all of them are returned; beyond that a random
        // batchMax subset is picked, in random order.
        if (available.size() <= batchMax) {
            return new ArrayList<>(available);
        } else {
            ArrayList<Path> candidates = new ArrayList<>(available);
            Collections.shuffle(candidates);
            ArrayList<Path> winners = new ArrayList<>(batchMax);
            for (int i = 0; i < batchMax; i++) {
                winners.add(candidates.get(i));
            }
            return winners;
        }
    }

    /**
     * Log the start of new batch ingestion.
     *
     * @param batchId batch id
     * @param inputFiles the files being ingested
     * @throws IOException
     */
    public void logBatchStart(int batchId, List<Path> inputFiles) throws IOException {
        // another log with for same ingestion should not exist
        Path logFile = getFileName(batchId, IN_PROGRESS_SUFFIX);
        // Checks before creating, and create with overwrite=false also fails if the in-progress
        // log appears in between.
        failIfLogExists(batchId, IN_PROGRESS_SUFFIX, COMPLETED_SUFFIX, FAILED_SUFFIX);

        // Written with replication 3 and a 64 KB buffer; only bare file names are logged, which
        // readLogFiles resolves against the dataset directory.
        DataOutputStream out = fs.create(logFile, false, 64 * 1024,
                (short) 3, fs.getDefaultBlockSize(logFile));

        // Rechecked after creation so a COMPLETED or FAILED log made by another process meanwhile
        // aborts this batch.
        failIfLogExists(batchId, COMPLETED_SUFFIX, FAILED_SUFFIX);
        OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
        for (Path file : inputFiles) {
            writer.append(file.getName());
            writer.append('\n');
        }
        writer.close();
    }

    /**
     * Mark an ingestion as a success by renaming the log. Set the files to
     * immutable (well, sort of)
     *
     * @param batchId batch id
     * @throws IOException
     */
    public void logBatchSuccess(int batchId) throws IOException {
        // NOT atomic! We'll accept the risk
        failIfLogExists(batchId, COMPLETED_SUFFIX, FAILED_SUFFIX);
        Path progressLogFile = getFileName(batchId, IN_PROGRESS_SUFFIX);
        Path completedLogFile = getFileName(batchId, COMPLETED_SUFFIX);
        // The boolean result of rename is ignored, so a missing in-progress log does not raise an
        // error here.
        fs.rename(progressLogFile, completedLogFile);
        try {
            // immutable - well, until one of the filesystem admins wakes up and realizes it is THERE
            fs.setPermission(completedLogFile, FsPermission.createImmutable((short) 0400));
        } catch (IOException ex) {
            // swallow.. its a fairly good sign that it is not ok, files are fine
            LOG.warn("Non fatal problem after log success", ex);
        }
    }

    /**
     * Mark an ingestion as a failure by renaming the log.
     *
     * @param batchId batch id
     * @throws IOException
     */
    public void logBatchFailure(int batchId) throws IOException {
        failIfLogExists(batchId, COMPLETED_SUFFIX, FAILED_SUFFIX);
        Path progressLogFile = getFileName(batchId, IN_PROGRESS_SUFFIX);
        Path failedLogFile = getFileName(batchId, FAILED_SUFFIX);
        // As with success, the rename result is not checked.
        fs.rename(progressLogFile, failedLogFile);
    }

    /**
     * Returns information about the next batch of the given files.
     *
     * @param batchMax Maximum number of files to return
     * @return list of files, total number of bytes for files
     * @throws IOException
     */
    public BatchList getBatchFiles(PathFilter filter, String fileWithList, int batchMax) throws IOException, OnlyIllegalFilesExceptions {
        LOG.info("Reading list of input files from the file: " + fileWithList);
        HdfsFile file = new HdfsFile(fs, new Path(fileWithList));
        BufferedReader reader = new BufferedReader(new InputStreamReader(file.getInputStream()));
        String line = null;
        List<Path> availableFiles = new ArrayList<Path>();
        // Ensure paths are in dataset dir
        Path dsPath = fs.getFileStatus(datasetDirectory).getPath();
        while ((line = reader.readLine()) != null) {
            Path path = new Path(line);
            // getFileStatus throws for a listed path that does not exist, ending the whole read.
            FileStatus fileStatus = fs.getFileStatus(path);
            path = fileStatus.getPath();
            Path parent = path.getParent();
            // Only direct children of the dataset directory are accepted; files in subdirectories
            // are skipped and logged.
            if (!parent.equals(dsPath)) {
                LOG.info("Path not in dataset dir : " + path);
                continue;
            }
            if (filter.accept(path)) {
                if (fs.isFile(path)) {
                    availableFiles.add(path);
                }
            }

        }

        reader.close();
        return getBatchFilesFromAvailableFiles(availableFiles, filter, batchMax);
    }

    /**
     * Returns information about the next batch of files to process. The batch
     * is composed of files that do not appear in a COMPLETED log file for the
     * ingestion
     *
     * @param batchMax Maximum number of files to return
     * @return list of files, total number of bytes for files
     * @throws IOException
     */
    public BatchList getBatchFiles(PathFilter filter, int batchMax) throws IOException, OnlyIllegalFilesExceptions {
        List<Path> availableFiles = HdfsDir.getListOfFilePaths(datasetDirectory, filter, fs);
        return getBatchFilesFromAvailableFiles(availableFiles, filter, batchMax);
    }

    private BatchList getBatchFilesFromAvailableFiles(List<Path> availableFiles, PathFilter filter, int batchMax) throws IOException, OnlyIllegalFilesExceptions {
        LOG.info("Size of dataset: " + availableFiles.size());
        List<Path> batchFiles = getIngestionBatchFiles(availableFiles, batchMax);
        LOG.info("Size of batch: " + batchFiles.size());
        long totalSize = 0l;
        List<Path> skippedPaths = new ArrayList<Path>();
        List<Long> fileSizes = new ArrayList<Long>();
        for (Path batchFile : batchFiles) {
            FileStatus status = fs.getFileStatus(batchFile);
            // A file with any corrupt block is skipped; its size counts neither in totalSize nor
            // in fileSizes.
            BlockLocation[] blocks = fs.getFileBlockLocations(batchFile, 0, status.getLen());
            boolean skip = false;
            for (BlockLocation blockLocation : blocks) {
                if (blockLocation.isCorrupt()) {
                    skip = true;
                }
            }
            if (skip) {
                LOG.warn("Skipped invalid/corrupt file " + batchFile);
                skippedPaths.add(batchFile);
            } else {
                totalSize += status.getLen();
                LOG.info("Process file " + batchFile);
                fileSizes.add(status.getLen());
            }
        }

        batchFiles.removeAll(skippedPaths);
        // Thrown only when every selected file was corrupt; an empty batch with nothing skipped is
        // returned normally.
        if (batchFiles.size() == 0 && skippedPaths.size() != 0) {
            LOG.error("Only invalid/corrupt files left (" + skippedPaths.size() + "), can't progress");
            throw new OnlyIllegalFilesExceptions();
        }

        BatchList batch = new BatchList();
        batch.totalSize = totalSize;
        batch.batchFiles = batchFiles;
        batch.skippedFiles = skippedPaths.size();
        // fileSizes matches batchFiles in order, since skipped files are left out of both.
        batch.fileSizes = fileSizes;

        return batch;
    }

    /**
     * Checks if the ingestion name contains only letter, numbers and minus
     * characters (no underscores, spaces, dots...)
     *
     * @param ingestionName a unique ingestion name
     * @return true if a valid ingestion name
     */
    public static boolean isValidIngestionName(String ingestionName) {
        // The '*' makes the empty string valid.
        return Pattern.matches("^[a-zA-Z0-9\\-]*$", ingestionName);
    }

    /**
     * Get all the audit files in the current dataset audit_log directory
     *
     * @return paths of the audit files of this ingestion
     * @throws IOException
     */
    private List<Path> getAuditFiles() throws IOException {
        // det list of all log files
        RemoteIterator<LocatedFileStatus> fileIterator = fs.listFiles(auditLogDirectory, false);
        ArrayList<Path> auditFiles = new ArrayList<>();
        while (fileIterator.hasNext()) {
            LocatedFileStatus fileStatus = fileIterator.next();
            if (!fileStatus.isFile()) {
                continue;
            }
            // The prefix check is followed by the full pattern, whose name group must equal this
            // ingestion name exactly, so "abc-2_0_COMPLETED" is not taken for "abc".
            if (!fileStatus.getPath().getName().startsWith(ingestionName)) {
                continue;
            }
            Path filePath = fileStatus.getPath();
            Matcher nameMatcher = LOG_NAME_PARSER.matcher(filePath.getName());
            if (nameMatcher.matches() && nameMatcher.group(1).equals(ingestionName)) {
                auditFiles.add(filePath);
            }

        }
        return auditFiles;
    }

    /**
     * Reads file paths from all log files ending with one of the given strings.
     * Returns the paths to all files contained in the matching files. When
     * passing "COMPLETED", it returns the list of all files that have been
     * successfully ingested for this dataset.
     *
     * @param interestingSuffixes
     * @return paths listed in the matching log files
     * @throws IOException
     */
    public List<Path> readLogFiles(String... interestingSuffixes) throws IOException {
        List<Path> logFiles = getLogFiles(interestingSuffixes);
        // collect paths from those files
        List<Path> processedFiles = new ArrayList<>();
        for (Path logFile : logFiles) {
            // read all lines
            FSDataInputStream stream = fs.open(logFile);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is resolved against the dataset directory and qualified so it can
                    // match the qualified available paths.
                    processedFiles.add(fs.makeQualified(new Path(datasetDirectory, line)));
                }
            } finally {
                stream.close();
            }
        }
        return processedFiles;
    }

    /**
     * Get all logs with one of the given suffixes.
     *
     * @param interestingSuffixes
     * @return matching log files
     * @throws IOException
     */
    public List<Path> getLogFiles(String... interestingSuffixes) throws IOException {
        List<Path> logFiles = getAuditFiles();
        // files which are interesting
        List<Path> interestingFiles = new ArrayList<>();
        for (Path logFile : logFiles) {
            for (int i = 0; i < interestingSuffixes.length; i++) {
                // Matched by suffix only, so passing "COMPLETED" picks exactly the completed logs.
                if (logFile.getName().endsWith(interestingSuffixes[i])) {
                    interestingFiles.add(logFile);
                    break;
                }
            }
        }
        return interestingFiles;
    }

    /**
     * Generate a consistent file name for the ingestion.
     *
     * @param batchNumber batch number
     * @param suffix
     * @return path of the log file
     */
    private Path getFileName(int batchNumber, String suffix) {
        return new Path(auditLogDirectory, ingestionName + "_" + batchNumber + "_" + suffix);
    }

    /**
     * Throws on the first suffix whose log exists for this batch; existence is checked, not
     * content.
     */
    private void failIfLogExists(int batchId, String... suffixes) throws IOException {
        for (String suffix : suffixes) {
            Path logPath = getFileName(batchId, suffix);
            if (fs.exists(logPath)) {
                throw new IOException("File " + logPath + " should not exist.");
            }
        }
    }

    public static class BatchList {

        private List<Path> batchFiles;
        private long totalSize;
        private int skippedFiles;
        private List<Long> fileSizes;

        public List<Path> getBatchFiles() {
            return batchFiles;
        }

        public long getTotalSize() {
            return totalSize;
        }

        public int getNumSkippedFiles() {
            return skippedFiles;
        }

        public List<Long> getFileSizes() {
            return fileSizes;
        }
    }

    public static class OnlyIllegalFilesExceptions extends Exception {
    }
}
