/*
 * Benchmarks reading one archive file through a Hadoop record reader outside a running job. main
 * seeds defaults into the static fields and processInput overwrites them from command-line
 * options. Then up to three timed phases run in order: dumping resources through an archive
 * writer, dumping resource keys to a text file, and numIterations plain read passes. Every phase
 * builds its own reader through createReader, since one pass drains a reader, and the run ends by
 * printing the JVM's garbage-collection totals.
 */
package net.alribex.benchmark;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.alribex.extraction.impl.PlainTextExtractor;
import net.alribex.extraction.util.DocumentUtil;
import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.io.ArcWriter;
import net.alribex.io.ArchiveWriter;
import net.alribex.mapred.reader.ResourceReaderFactory;
import net.alribex.utils.JMXStats;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.SnappyCodec;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;

public class ResourceWriterBenchmark {
  /**
   * Handed to every reader's configuration in createReader under Collection.TOO_LARGE_DIR_REF,
   * alongside TOO_LARGE_IGNORE_REF set to false.
   */
  private final static String TOO_LARGE_DIR = "tmp";

  private static String fileName;

  private static int numIterations;
  
  private static String dumpFileName;
  /**
   * Stays null unless -dumpUrl is given, and that null is what skips the key-dump phase.
   */
  private static String dumpUrlFileName;

  public static void main(String[] args) throws Exception {
    fileName = "file:///home/user/test.arc.gz";
    numIterations = 0;
    dumpFileName = "/home/user/warcTest";
    processInput(args);
    
    // main always assigns a default dump path, so this phase runs on every start; -dump only
    // changes where it writes.
    if (dumpFileName != null) {
      File f = new File(dumpFileName);
      f.createNewFile();
      // createNewFile leaves an existing file in place, and this check then exits with status 1 if
      // the file is not writable.
      if (!f.canWrite()) {
        System.err.println("Can't write to dump file " + f.getAbsolutePath());
        System.exit(1);
      }
      // The timed span covers opening the stream, building the reader, the dump itself and
      // closing, not parsing alone.
      long start = System.nanoTime();
      OutputStream os = new FileOutputStream(f);
      DataOutput out = new DataOutputStream(os);
      
      System.out.println("Start dumping to " + dumpFileName);
      dumpSplit(createReader(fileName), out);
      os.close();
      long end = System.nanoTime();
      // Nanoseconds divided by 1e9f give seconds as a float, e.g. 2,500,000,000 ns prints 2.5s.
      System.out.println((end-start) / 1e9f + "s");

    }
    if (dumpUrlFileName != null) {
      File f = new File(dumpUrlFileName);
      f.createNewFile();
      if (!f.canWrite()) {
        System.err.println("Can't write to dump file " + f.getAbsolutePath());
        System.exit(1);
      }
      long start = System.nanoTime();
      OutputStream os = new FileOutputStream(f);
      DataOutput out = new DataOutputStream(os);
      
      System.out.println("Start dumping to " + dumpUrlFileName);
      dumpUrlsSplit(createReader(fileName), out);
      os.close();
      long end = System.nanoTime();
      System.out.println((end-start) / 1e9f + "s");

    }

    // numIterations defaults to 0, so no read passes run without -iter, and a negative value also
    // skips the loop; each pass rereads the whole file with a new reader.
    for (int i = 0; i < numIterations; i++) {
      long start = System.nanoTime();
      readSplit(createReader(fileName));
      long end = System.nanoTime();
      System.out.println((end-start) / 1e9f + "s");
    }
    // These totals are cumulative for the JVM, so they include the dump phases as well as the read
    // passes.
    System.out.println("GC Stats -- Count: " + JMXStats.getTotalGCCount() + ", Time: " + JMXStats.getTotalGCTime() + "ms");
  }

  /**
   * Does no work per record beyond a null-key check, so the timing reflects reading and parsing;
   * both counters are ints.
   */
  private static void readSplit(RecordReader<?, Resource> reader) throws IOException, InterruptedException {
    int count = 0;
    int nullKeyCount = 0;
    while (reader.nextKeyValue()) {
      Resource res = reader.getCurrentValue();
      if (res.getKey() == null) {
        nullKeyCount++;
      }
      count++;
    }
    System.out.println("Count: " + count);
    System.out.println("Null key count: " + nullKeyCount);
  }

  private static void readSplitBaseline(RecordReader<?, Resource> reader) throws IOException, InterruptedException {
    int count = 0;
    int nullKeyCount = 0;
    
    new PlainTextExtractor("Test", new Configuration());
    int maxDepth = 0;
    DocumentUtil du = DocumentUtil.getInstance();
    while (reader.nextKeyValue()) {
      Resource res = reader.getCurrentValue();
      if (res.getKey() == null) {
        nullKeyCount++;
      }
      count++;
    }
    System.out.println("Count: " + count);
    System.out.println("Null key count: " + nullKeyCount);
  }
  private static RecordReader<?, Resource> createReader(String fileName) throws IOException, InterruptedException {
    Configuration conf = new Configuration();
    conf.setBoolean(Collection.TOO_LARGE_IGNORE_REF, false);
    conf.set(Collection.TOO_LARGE_DIR_REF, TOO_LARGE_DIR);
    Path path = new Path(fileName);
    FileSystem fs = path.getFileSystem(conf);
    long fileLen = fs.getFileStatus(path).getLen();
    FileSplit inputSplit = new FileSplit(new Path(fileName), 0, fileLen, new String[0]);
    TaskAttemptContext taskContext = new TaskAttemptContextImpl(conf, new TaskAttemptID());
    return ResourceReaderFactory.createReader(fileName, conf, inputSplit, taskContext);
  }

  /**
   * Writes the latest ResourceVersion of each resource with a non-null key through a
   * Snappy-configured ArcWriter opened on dumpFileName; init must precede the writes and close
   * must follow them.
   */
  private static void dumpSplit(RecordReader<?, Resource> reader, DataOutput out) throws IOException, InterruptedException {
    ArchiveWriter writer = new ArcWriter(SnappyCodec.class);
    writer.init(dumpFileName);
    while (reader.nextKeyValue()) {
      Resource res = reader.getCurrentValue();
      if (res.getKey() != null) {
        ResourceVersion resVersion = res.getLatestRowVersion(ResourceVersion.class);
        writer.writeResource(resVersion);
      }
    }
    writer.close();
  }
  
  /**
   * Writes each non-null key followed by a newline; DataOutput.writeBytes keeps only the low eight
   * bits of each char, so keys outside Latin-1 are altered.
   */
  private static void dumpUrlsSplit(RecordReader<?, Resource> reader, DataOutput out) throws IOException, InterruptedException {
    while (reader.nextKeyValue()) {
      Resource res = reader.getCurrentValue();
      if (res.getKey() != null) {
        out.writeBytes(res.getKey());
        out.writeBytes("\n");
      }
    }
  }
  
  /**
   * Defines five options and parses them with GnuParser. An unrecognized option or -help prints
   * usage and exits with status 1, while other parse errors propagate out of main. If -file or
   * -iter is absent, main's default stays in place and is printed.
   */
  static void processInput(String[] args) throws Exception {
    OptionBuilder.withArgName("file name");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Name of the file");
    Option file = OptionBuilder.create("file");
    
    OptionBuilder.withArgName("#iterations");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Number of iterations");
    Option iter = OptionBuilder.create("iter");
    
    OptionBuilder.withArgName("dump to file");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Dumps the parsed resources into the specified file (the dump will be created before the first run)");
    Option dump = OptionBuilder.create("dump");
    
    OptionBuilder.withArgName("dump urls to file");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Dumps the parsed urls into the specified file (the dump will be created before the first run)");
    Option dumpUrl = OptionBuilder.create("dumpUrl");
    
    Option help = new Option("help", "print this message");
    
    Options options = new Options();
    options.addOption(file);
    options.addOption(iter);
    options.addOption(dump);
    options.addOption(dumpUrl);
    options.addOption(help);
    
    CommandLineParser parser = new GnuParser();
    CommandLine cmd = null;
    try {
      cmd = parser.parse(options, args);
    } catch (UnrecognizedOptionException ex) {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("ResourceReader Benchmark", options);
      System.exit(1);
    }
    
    if (cmd.hasOption(help.getOpt())) {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("ResourceReader Benchmark", options);
      System.exit(1);
    }

    
    if (!cmd.hasOption(file.getOpt())) {
      System.out.println("File not set using default " + fileName);
    } else {
      fileName = cmd.getOptionValue(file.getOpt());
    }
    
    if (!cmd.hasOption(iter.getOpt())) {
      System.out.println("Number of iterations not given using default " + numIterations);
    } else {
      // Integer.valueOf throws NumberFormatException for a non-numeric argument such as "ten",
      // ending the program.
      numIterations = Integer.valueOf(cmd.getOptionValue(iter.getOpt()));
    }
    
    if (cmd.hasOption(dump.getOpt())) {
      dumpFileName = cmd.getOptionValue(dump.getOpt());
    }
    
    if (cmd.hasOption(dumpUrl.getOpt())) {
      dumpUrlFileName = cmd.getOptionValue(dumpUrl.getOpt());
    }
    
  }
}
