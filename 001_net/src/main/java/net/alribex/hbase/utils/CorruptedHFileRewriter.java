/*
 * Recovers the readable cells of damaged HBase HFiles and can then swap the recovered copies into
 * the original locations. processInput reads a text file of HFile paths into corruptedFilesNames.
 * With -r, each listed file is scanned cell by cell and copied into a new HFile under
 * RECOVERY_PATH, which mirrors the original path. With -c, each recovered file takes the
 * original's place, and the original is kept beside the copy with a "~" suffix. Rewrite runs
 * before copy, so one run with both flags does both steps. The per-file sizes are added into two
 * running totals that are printed after the rewrite pass.
 */
package net.alribex.hbase.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.fs.HFileSystem;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.Compression;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileDataBlockEncoder;
import org.apache.hadoop.hbase.io.hfile.HFileDataBlockEncoderImpl;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.apache.hadoop.hbase.io.hfile.NoOpDataBlockEncoder;
import org.apache.hadoop.hbase.regionserver.Store;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.Pair;

public class CorruptedHFileRewriter {

    /**
     * Root under which every recovered file mirrors its full original path; see getRecoveryPath.
     */
    public final static String RECOVERY_PATH = "/recovery";
    private final FileSystem fs;
    private final Configuration conf;
    private static final String DATABLOCK_ENCODING_CONF_KEY =
            "hbase.mapreduce.hfileoutputformat.datablock.encoding";
    /**
     * Paths as read from the input file, in file order, duplicates and blank lines included; both
     * the rewrite and copy passes walk this list.
     */
    private List<String> corruptedFilesNames = new ArrayList<String>();
    private boolean dryRun;
    private String fileName;
    private boolean rewrite;
    private boolean copyFiles;
    /**
     * Running totals in bytes across all files processed by this instance, printed by
     * rewriteCorruptedFiles; the original's size is added before reading starts, so a file that
     * fails later still counts toward the corrupted total.
     */
    private long sumCorruptedLength = 0;
    private long sumRecoveredLength = 0;

    public CorruptedHFileRewriter() throws IOException {
        conf = new Configuration();
        fs = FileSystem.get(conf);
    }

    /**
     * Joins the path's string form onto the root, e.g. "/hbase/t/r/cf/abc" becomes
     * "/recovery/hbase/t/r/cf/abc"; both the rewrite and copy passes use it, so they agree on
     * where a recovered file lives.
     */
    public Path getRecoveryPath(String corruptedFilePath) {
        Path corrPath = new Path(corruptedFilePath);
        return new Path(RECOVERY_PATH + corrPath);
    }

    /**
     * Opens the output for a recovered copy with the original file's permissions, overwriting any
     * earlier attempt at the same path. It throws FileNotFoundException when the input path is
     * missing or is not a plain file. The caller owns the returned stream and must close it.
     */
    public Pair<Path, FSDataOutputStream> createRecoveryPath(String corruptedFilePath) throws IOException {
        System.out.println("Looking for corrupted file: " + corruptedFilePath);

        Path corrPath = new Path(corruptedFilePath);
        if (this.fs.isFile(corrPath)) {
            FsPermission corrPermission = this.fs.getFileStatus(corrPath).getPermission();

            Path recoveryPath = getRecoveryPath(corruptedFilePath);

            System.out.println("Creating recovery file: " + recoveryPath);
            FSDataOutputStream create = FSUtils.create(fs, recoveryPath, corrPermission, true);
            Pair<Path, FSDataOutputStream> ret = new Pair<Path, FSDataOutputStream>(recoveryPath, create);

            return ret;
        } else {
            throw new FileNotFoundException("Corrupted file not found.");
        }
    }

    /**
     * Builds the HFile writer for a recovered copy: data block encoding and block size come from
     * the configuration, and compression comes from the caller. Cells must be appended in key
     * order under KeyValue.KEY_COMPARATOR, which holds when they come straight from a scan of a
     * source HFile.
     */
    private HFile.Writer getNewWriter(Compression.Algorithm compression,FSDataOutputStream recoveryOutputStream) throws IOException {
        HFileDataBlockEncoder encoder = null;

        // configure the "new" block encoding format
        String dataBlockEncodingStr = conf.get(DATABLOCK_ENCODING_CONF_KEY);
        // Without the encoding key, blocks are written unencoded.
        if (dataBlockEncodingStr == null) {
            encoder = NoOpDataBlockEncoder.INSTANCE;

        } else {

            try {
                encoder = new HFileDataBlockEncoderImpl(
                        DataBlockEncoding.valueOf(dataBlockEncodingStr));

            } catch (IllegalArgumentException ex) {
                // An encoding name that DataBlockEncoding.valueOf does not accept stops the run
                // with an unchecked exception instead of an IOException, so the per-file catch in
                // rewriteCorruptedFiles does not absorb it.
                throw new RuntimeException(
                        "Invalid data block encoding type configured for the param "
                                + DATABLOCK_ENCODING_CONF_KEY + " : "
                                + dataBlockEncodingStr);
            }

        }

        // Block size defaults to 64 KiB when the key is unset.
        int blocksize = this.conf.getInt(
                "hbase.mapreduce.hfileoutputformat.blocksize",
                65536);

        // Create the HFile.Writer for this partition.
        HFile.Writer writer = HFile.getWriterFactoryNoCache(conf)
                .withOutputStream(recoveryOutputStream)
                .withBlockSize(blocksize)
                .withCompression(compression)
                .withComparator(KeyValue.KEY_COMPARATOR)
                .withDataBlockEncoder(encoder)
                .withChecksumType(Store.getChecksumType(conf))
                .withBytesPerChecksum(Store.getBytesPerChecksum(conf))
                .create();

        return writer;
    }

    /**
     * Returns the pair of streams the HFile reader expects: one with file-system checksums and one
     * without. When the file system is not an HFileSystem, both elements are the same stream, so
     * reading through one moves the position of the other.
     */
    Pair<FSDataInputStream, FSDataInputStream> getInputStreams(Path path) throws IOException {
        HFileSystem hfs = null;

        FSDataInputStream fsdis = this.fs.open(path);
        //in case FileSystem doesn't support checksum
        FSDataInputStream fsdisNoFsChecksum = fsdis;

        if (!(this.fs instanceof HFileSystem)) {
            hfs = new HFileSystem(this.fs);

        } else {
            hfs = ((HFileSystem) this.fs);

            if (hfs != null) {
                fsdisNoFsChecksum = hfs.getNoChecksumFs().open(path);
            }
        }

        Pair<FSDataInputStream, FSDataInputStream> p =
                new Pair<FSDataInputStream, FSDataInputStream>(
                fsdis, fsdisNoFsChecksum);
        return p;
    }

    /**
     * Copies every cell of one HFile, in order, into its recovery file, stopping at the first read
     * error. The cells appended before that error are kept, because the writer is still closed.
     */
    public void rewriteHFile(String corruptedFilePath) throws IOException {

        Path cf = new Path(corruptedFilePath);
        long corruptedFileSize = fs.getFileStatus(cf).getLen();

        sumCorruptedLength += corruptedFileSize;

        long corruptedBlockSize = fs.getFileStatus(cf).getBlockSize();
        CacheConfig cc = new CacheConfig(conf);

        //open input streams
        Pair<FSDataInputStream, FSDataInputStream> p = getInputStreams(cf);
        FSDataInputStream fsdis = p.getFirst();
        FSDataInputStream fsdisNoFsChecksum = p.getSecond();

        // The source is read unencoded, with the file's own compression, so its cells can be
        // re-encoded by getNewWriter.
        HFile.Reader reader = HFile.createReaderWithEncoding(fs, cf, fsdis,
                fsdisNoFsChecksum,
                corruptedFileSize,
                cc,
                DataBlockEncoding.NONE,
                false);

        //open output stream
        Pair<Path, FSDataOutputStream> pair = createRecoveryPath(corruptedFilePath);
        FSDataOutputStream recoveryOutputStream = pair.getSecond();
        Path recoveryPath = pair.getFirst();

        // Reusing the source's compression algorithm keeps the recovered file comparable in format
        // to the original.
        HFile.Writer writer = getNewWriter(reader.getCompressionAlgorithm(), recoveryOutputStream);

        HFileScanner scanner = reader.getScanner(false, false);
        // seekTo positions the scanner on the first cell, which is appended before next() moves on.
        boolean more = scanner.seekTo();

        int counter = 0;
        long sumLength = 0;
        try {

            // An empty file makes seekTo return false, so the loop never runs and the recovery
            // file holds no cells.
            for (; more; more = scanner.next()) {
                KeyValue kv = scanner.getKeyValue();
                sumLength += kv.getLength();

                writer.append(kv);
                counter++;
            }
            reader.close();
            writer.close();
            recoveryOutputStream.close();
        } catch (IOException ex) {
            System.out.println("Exception encountered: " + ex);
            // After a read failure the streams are closed the same way as on success, so the
            // partial output is still finished and its size can be read below.
            reader.close();
            writer.close();
            recoveryOutputStream.close();
        }

        System.out.println("KVs recovered: " + counter);
        System.out.println("Ori size: " + corruptedFileSize);
        // "Rec size" is taken from the file system, once the writer is closed.
        System.out.println("Rec size: " + fs.getFileStatus(recoveryPath).getLen());
        System.out.println("Wri size: " + sumLength);

        // The recovered size is read from the file system after the close, not taken from
        // sumLength, because it includes block overhead and compression.
        sumRecoveredLength += fs.getFileStatus(recoveryPath).getLen();

    }

    /**
     * Like rewriteHFile, but on a read error it tries to jump ahead in the source and keep
     * scanning, instead of stopping. A failed recovery attempt leaves the exception flag set, so
     * nothing is appended in that round, and stillReading stays true so the loop tries again. An
     * IOException from seekTo on the rebuilt scanner leaves the loop through the outer catch, and
     * finally closes whichever reader is current along with the writer and the output stream.
     */
    public void rewriteHFileExperimental(String corruptedFilePath) throws IOException {

        Path cf = new Path(corruptedFilePath);
        long corruptedFileSize = fs.getFileStatus(cf).getLen();

        sumCorruptedLength += corruptedFileSize;

        long corruptedBlockSize = fs.getFileStatus(cf).getBlockSize();
        CacheConfig cc = new CacheConfig(conf);

        //open input streams
        Pair<FSDataInputStream, FSDataInputStream> p = getInputStreams(cf);
        FSDataInputStream fsdis = p.getFirst();
        FSDataInputStream fsdisNoFsChecksum = p.getSecond();

        HFile.Reader reader = HFile.createReaderWithEncoding(fs, cf, fsdis,
                fsdisNoFsChecksum,
                corruptedFileSize,
                cc,
                DataBlockEncoding.NONE,
                false);

        //open output stream
        Pair<Path, FSDataOutputStream> pair = createRecoveryPath(corruptedFilePath);
        FSDataOutputStream recoveryOutputStream = pair.getSecond();
        Path recoveryPath = pair.getFirst();

        HFile.Writer writer = getNewWriter(reader.getCompressionAlgorithm(), recoveryOutputStream);

        HFileScanner scanner = reader.getScanner(false, false);
        boolean seeked = scanner.seekTo();

        long lastPos = 0;
        long lastPos2 = 0;
        int counter = 0;
        long sumLength = 0;
        try {
            boolean stillReading = seeked;
            boolean exception = false;
            KeyValue lastKV = null;

            while (stillReading) {

                exception = false;
                try {
                    // The first round uses the cell that seekTo already placed the scanner on;
                    // every later round advances with next().
                    if (seeked) {
                        seeked = false;
                    } else {
                        stillReading = scanner.next();
                    }
                } catch (IOException ex) {
                    exception = true;

                    // Both stream positions are recorded because they can differ when the two
                    // streams are separate objects.
                    lastPos = fsdis.getPos();
                    lastPos2 = fsdisNoFsChecksum.getPos();

                    System.out.println("got exception, try skiping");
                    System.out.println("corruptedBlockSize: " + corruptedBlockSize);
                    System.out.println("lastPos: " + lastPos);
                    System.out.println("lastPos2: " + lastPos2);

                    // skip past the current block and one more
                    double ceil = Math.ceil((double) lastPos / (double) corruptedBlockSize);
                    ceil += 1;
                    // Skips to the end of the following file-system block, e.g. with a block size
                    // of 134217728 and lastPos 200000000: ceil(1.49) is 2, plus one is 3, so the
                    // target is 402653184 and 202653184 bytes are skipped; a position exactly on a
                    // boundary such as 134217728 gives 2 × 134217728, so it skips one whole block.
                    long skipped = fsdis.skip((int) ceil * corruptedBlockSize - lastPos);

                    double ceil2 = Math.ceil((double) lastPos2 / (double) corruptedBlockSize);
                    ceil2 += 1;
                    long skipped2 = fsdisNoFsChecksum.skip((int) ceil2 * corruptedBlockSize - lastPos2);
                    System.out.println("skipped: " + skipped);
                    System.out.println("skipped2: " + skipped2);

                    // A new reader and scanner are built on the same, moved streams; the old
                    // reader is replaced without being closed here.
                    reader = HFile.createReaderWithEncoding(fs, cf, fsdis,
                            fsdisNoFsChecksum,
                            corruptedFileSize,
                            cc,
                            DataBlockEncoding.NONE,
                            false);

                    scanner = reader.getScanner(false, false);
                    scanner.seekTo();

                    System.out.println("newPos: " + fsdis.getPos());
                    System.out.println("newPos2: " + fsdisNoFsChecksum.getPos());
                    System.out.println("lastKV: " + (lastKV == null ? null : lastKV.getKeyString()));
                }

                // Only a round that succeeded and still has a cell appends, so the exception round
                // and the final next() that returns false add nothing.
                if (!exception && stillReading) {
                    KeyValue kv = scanner.getKeyValue();
                    lastKV = kv;
                    sumLength += kv.getLength();

                    writer.append(kv);

                    counter++;
                }

            }

        } catch (IOException ex) {
            System.out.println("Exception encountered: " + ex);
        } finally {
            reader.close();
            writer.close();
            recoveryOutputStream.close();
        }

        System.out.println("KVs recovered: " + counter);
        System.out.println("Ori size: " + corruptedFileSize);
        System.out.println("Rec size: " + fs.getFileStatus(recoveryPath).getLen());
        System.out.println("Wri size: " + sumLength);

        sumRecoveredLength += fs.getFileStatus(recoveryPath).getLen();

    }

    /**
     * Adds each line of the local text file, trimmed, as one path; empty lines become empty
     * strings and are kept.
     */
    public void readInCorruptedPaths(String fileName) throws FileNotFoundException, IOException {
        BufferedReader reader =
                new BufferedReader(new FileReader(new File(fileName)));

        String line = null;
        int counter = 0;

        while ((line = reader.readLine()) != null) {
            corruptedFilesNames.add(line.trim());
            counter++;
        }
        System.out.println("Read corupted HFiles: " + corruptedFilesNames.size());
    }

    /**
     * Processes every listed path with rewriteHFile; an IOException on one file, including a
     * missing file, is logged and the loop goes on to the next path.
     */
    public void rewriteCorruptedFiles() {
        for (String corruptedPath : corruptedFilesNames) {
            try {
                rewriteHFile(corruptedPath);
            } catch (IOException ex) {
                Logger.getLogger(CorruptedHFileRewriter.class.getName()).log(Level.WARNING, ex.getLocalizedMessage());
            }
        }
        System.out.println("Total corrupted size: " + sumCorruptedLength);
        System.out.println("Total recovered size: " + sumRecoveredLength);
    }

    /**
     * Swaps each recovered file into place. The original becomes the recovery path plus "~", and
     * the recovered file moves to the original location. Paths that were never recovered are moved
     * aside to the same "~" name, so they leave the HBase tree.
     */
    void copyRecoveredFiles() {
        for (String corruptedPath : corruptedFilesNames) {
            Path recoveryPath = getRecoveryPath(corruptedPath);
            Path corrPath = new Path(corruptedPath);

            //copy only if both files are there
            try {
                // The swap needs both files; if either is missing, nothing is renamed here.
                if (fs.isFile(corrPath) && fs.isFile(recoveryPath)) {
                    fs.rename(corrPath, new Path(recoveryPath + "~"));
                    fs.rename(recoveryPath, corrPath);
                    System.out.println("move: ");
                    System.out.println("recoveryPath: " + recoveryPath);
                    System.out.println("corrPath: " + corrPath);
                } else {
                    System.out.println("corrupted not moved: " + corruptedPath);
                    System.out.println("fs.isFile(corrPath), fs.isFile(recoveryPath): "
                            + fs.isFile(corrPath) + " " + fs.isFile(recoveryPath));
                }
                //recovery not done, move the corrupted file to recovery anyway
                if (fs.isFile(corrPath) && !fs.isFile(recoveryPath) && !fs.isFile(new Path(recoveryPath + "~"))) {
                    //just move corr to recovery, make target dirs
                    fs.mkdirs(recoveryPath.getParent());
                    // Runs only when there is no recovery file and no "~" backup. After a
                    // successful swap above, the backup exists, so the file that was just moved
                    // into place is not moved away again.
                    boolean rename = fs.rename(corrPath, new Path(recoveryPath + "~"));
                    System.out.println("-- detected very bad file, moving to recovery path, moving: "
                            + rename);
                    System.out.println("corrPath: " + corruptedPath);
                }

            } catch (IOException ex) {
                // An error on one path is logged and the loop goes on with the next path.
                Logger.getLogger(CorruptedHFileRewriter.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage());
                System.out.println("corrupted not moved: " + corruptedPath);
            }
        }
    }

    /**
     * Parses -f (required path list), -r (rewrite) and -c (copy back). With no arguments, it
     * prints usage and exits with status 1. With only -f, it just reads and counts the paths.
     */
    void processInput(String[] args) throws Exception {
        Options options = new Options();

        options.addOption("f", true, "file with paths to corrupted files");

        options.addOption("r", false, "rewrite HFiles into recovery");

        options.addOption("c", false, "copy recovered HFiles into HBase original locations");

        CommandLineParser parser = new PosixParser();
        CommandLine cmd = parser.parse(options, args);

        if (cmd.hasOption("help") || args.length == 0) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("CorruptedHFileRewriter", options);

            System.exit(1);
        }

        this.fileName = cmd.getOptionValue("f");

        if (fileName == null || fileName.isEmpty()) {
            System.out.println("File name needs to be specified.");
            System.exit(1);
        }

        this.rewrite = cmd.hasOption("r");
        this.copyFiles = cmd.hasOption("c");

        // The path list has to be loaded before either pass, because both passes iterate
        // corruptedFilesNames.
        readInCorruptedPaths(fileName);

        if (rewrite) {
            rewriteCorruptedFiles();
        }

        if (copyFiles) {
            copyRecoveredFiles();
        }

    }

    /**
     * Builds the tool from a fresh Hadoop Configuration, so the default file system is taken from
     * the configuration files on the classpath.
     */
    public static void main(String[] args) throws IOException, Exception {
        CorruptedHFileRewriter c = new CorruptedHFileRewriter();

        c.processInput(args);

    }
}
