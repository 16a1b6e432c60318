/*
 * Command-line tool that deletes files under /too_large/<collection> on the default Hadoop file
 * system when their paths are not in a local keep list. processInput parses the options, then
 * calls readInputFile to fill filesToKeep, then calls removeFiles to walk the tree recursively.
 * removeFiles treats every file missing from the set as a candidate. This order matters, because
 * with an empty set every file is a candidate. A dry run only counts and prints candidates.
 */
package net.alribex.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hbase.util.FSUtils;

public class LostTooLargeRemover {

    Configuration conf;
    Set filesToKeep;
    private String fileName;
    private String tableName;
    private boolean dryRun;
    /**
     * Resolved from a default Configuration, so the target file system is whatever the classpath
     * configuration names as default.
     */
    private final FileSystem fs;
    private boolean quiet;

    public LostTooLargeRemover() throws IOException {
        filesToKeep = new HashSet();
        conf = new Configuration();
        fs = FileSystem.get(conf);
    }

    /**
     * Adds each trimmed line of fileName to the set. Duplicate lines collapse, so the printed
     * count can be below the line count, and a blank line adds the empty string.
     */
    public void readInputFile() throws FileNotFoundException, IOException {

        BufferedReader reader = new BufferedReader(new FileReader(
                new File(fileName)));

        String line = null;

        int counter = 0;
        while ((line = reader.readLine()) != null) {
            filesToKeep.add(line.trim());
            counter ++;
        }

        System.out.println("Read in files to keep: " + filesToKeep.size());
    }

    /**
     * True only when a real delete succeeded; in a dry run it is always false, so the removed
     * count stays 0. The delete is non-recursive, and an IOException is logged and counted as not
     * removed.
     */
    public boolean deleteFile(Path path) {
        if (!dryRun) {
            try {
                return FSUtils.delete(fs, path, false);
            } catch (IOException ex) {
                Logger.getLogger(LostTooLargeRemover.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
                return false;
            }
        }
        return false;
    }

    public void removeFiles() throws FileNotFoundException, IOException {

        Path tp = new Path("/too_large/", tableName);

        RemoteIterator<LocatedFileStatus> listFiles = fs.listFiles(tp, true);

        int counter = 0;
        int candidates = 0;
        int removed = 0;
        
        while (listFiles.hasNext()) {
            // Counts every listed entry, before the regular-file check.
            counter++;

            LocatedFileStatus lf = listFiles.next();
            
            if (!lf.isFile())
                continue;
            
            // we are comparing full path without the scheme and authority parts
            final String localP = lf.getPath().toUri().getPath().toString();
            if (!filesToKeep.contains(localP)) {
                candidates++;
                if (!quiet) {
                    System.out.println("Candidate: " + localP);
                }
                
                if (deleteFile(lf.getPath()))
                    removed++;
            }

        }

        System.out.println("Checked files: " + counter);
        System.out.println("Candidates files: " + candidates);
        System.out.println("Removed files: " + removed);
    }

    /**
     * Registers -f, -t, -dry and -quiet. No arguments prints usage and exits with status 1. A
     * missing or empty -f or -t value also exits with 1, before the keep list is read or anything
     * is deleted.
     */
    void processInput(String[] args) throws Exception {

        Options options = new Options();
        options.addOption(
                "f",
                true,
                "file with paths in DB (these will not be deleted)");
        options.addOption("t", true, "collection name");
        options.addOption("dry", false, "dry run");
        options.addOption("quiet", false, "no candidate output");

        CommandLineParser parser = new PosixParser();
        CommandLine cmd;

        cmd = parser.parse(options, args);

        if (cmd.hasOption("help") || args.length == 0) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("LostTooLargeRemover", options);
            System.exit(1);
        }

        fileName = cmd.getOptionValue("f");
        tableName = cmd.getOptionValue("t");
        if (fileName == null || fileName.isEmpty()) {
            System.out.println("File name needs to be specified.");
            System.exit(1);
        }

        if (tableName == null || tableName.isEmpty()) {
            System.out.println("Collection name needs to be specified.");
            System.exit(1);
        }

        dryRun = cmd.hasOption("dry");
        quiet = cmd.hasOption("quiet");
        
        // The keep list must be loaded before removal.
        readInputFile();
        
        removeFiles();
    }

    public static void main(String[] args) throws Exception {

        // The constructor connects to the file system before any argument is checked.
        LostTooLargeRemover l = new LostTooLargeRemover();
        l.processInput(args);

    }
}
