/*
 * Reports how much data a directory tree holds and how much of it is distinct by content. main
 * reads the required -path option into the static inputPath. It then checks on the default Hadoop
 * file system that the path exists and is a directory. checkDuplicates walks the tree recursively
 * and adds its totals to one shared DuplicateStats. Files with equal FileChecksum values count as
 * duplicates, so only the first file seen with a given checksum adds to the unique counters, and
 * the four totals are printed at the end.
 */
package net.alribex.mapred;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class TooLargeStats {

    /**
     * Set only by processInput, so main must call that before it builds the Path.
     */
    private static String inputPath;

    public static void main(String[] args) throws Exception {

        processInput(args);

        Configuration hdfsConf = new Configuration();

        // The path is then looked up on the default file system named by this configuration.
        FileSystem dfs = FileSystem.get(hdfsConf);

        Path filePath = new Path(inputPath);

        if(!dfs.exists(filePath)){
            System.out.println("Path "+filePath+" does not exist");
            System.exit(1);
        } 
        
        FileStatus dirStatus = dfs.getFileStatus(filePath);
        if(!dirStatus.isDir()){
            System.out.println("Path "+filePath+" is not a directory");
            System.exit(1);
        }
        
      

        DuplicateStats stats = new DuplicateStats();
        checkDuplicates(stats, filePath, dfs);

        System.out.println("Directory statistics:");
        System.out.println("fileCounter: "+stats.fileCounter);
        System.out.println("sizeCounter: "+stats.sizeCounter);
        System.out.println("uniqueFileCounter: "+stats.uniqueFileCounter);
        System.out.println("uniqueSizeCounter: "+stats.uniqueSizeCounter);
    }

    public static void checkDuplicates(DuplicateStats stats, Path filePath, FileSystem dfs) throws FileNotFoundException, IOException{
        // The walk is depth-first, so each subdirectory is finished before later siblings, and
        // entries that are neither files nor directories are skipped. Example: files of 10, 10 and
        // 5 bytes, where the first two share a checksum, give fileCounter 3, sizeCounter 25,
        // uniqueFileCounter 2 and uniqueSizeCounter 15.
        for (FileStatus file : dfs.listStatus(filePath)) {
            if(file.isDirectory()){
                checkDuplicates(stats,file.getPath(),dfs);
            } else if(file.isFile()) {
                stats.sizeCounter += file.getLen();
                stats.fileCounter += 1;
                FileChecksum cksm = dfs.getFileChecksum(file.getPath());
                // HashSet.add returns false when an equal checksum is already present, which marks
                // this file as a copy of one seen earlier.
                if(stats.checksums.add(cksm)){
                    stats.uniqueSizeCounter += file.getLen();
                    stats.uniqueFileCounter += 1L;
                }
               
            }
        }
    }

    static void processInput(String[] args) throws Exception {
         /* Define Options and display help message when parsing cli fails*/
        OptionBuilder.withArgName("Path");
        // OptionBuilder keeps these settings in static state until create() builds the option and
        // resets them, so the calls must run in sequence right before create.
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Path of directory like \"/too_large/foo\"");
        OptionBuilder.isRequired();
        Option optInput = OptionBuilder.create("path");
        Option help = new Option("help", "print this message");

        Options options = new Options();
        options.addOption(optInput);
        options.addOption(help);

        // create the parser
        CommandLineParser parser = new GnuParser();
        CommandLine cmd = null;
        try {
            // parse the command line arguments
            cmd = parser.parse(options, args);
        } catch (UnrecognizedOptionException ex) {
            System.out.println(ex);
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("TooLarge Stats", options);
            System.exit(1);
        }

        if (cmd.hasOption(help.getOpt())) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("TooLarge Stats", options);
            System.exit(1);
        }

        inputPath = cmd.getOptionValue(optInput.getOpt());
    }

    /**
     * Mutable accumulator passed through the recursion; checksums holds every distinct checksum
     * seen so far.
     */
    private static class DuplicateStats {

        int fileCounter = 0;
        long sizeCounter = 0L;
        long uniqueSizeCounter = 0L;
        long uniqueFileCounter = 0L;
        HashSet<FileChecksum> checksums = new HashSet<>();
    }
    
}
