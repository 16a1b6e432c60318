/*
 * Times Hadoop record readers over one archive file. main sets a default file name and iteration
 * count, which processInput may override. If asked, it writes a binary dump of each parsed
 * resource and a tab-separated URL listing. It then reads the whole file numIterations times,
 * printing record counts and seconds for each pass, and ends with the JVM's total GC count and
 * time. Each pass and each dump gets a fresh reader from createReader, which wraps the entire file
 * in a single FileSplit. Static fields carry settings from processInput to main, so the defaults
 * must be assigned before processInput runs, because it prints them when an option is absent.
 */
package net.alribex.benchmark;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.alribex.extraction.impl.PlainTextExtractor;
import net.alribex.extraction.util.DocumentUtil;
import net.alribex.extractor.ExtractionException;
import net.alribex.hbase.Collection;
import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;
import net.alribex.hbase.TypesUtil;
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
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;

/**
 * Quick benchmark for testing the resource record readers.
 */
public class ResourceReaderBenchmark {
	/**
	 * A relative directory passed to the reader configuration under Collection.TOO_LARGE_DIR_REF.
	 */
	private final static String TOO_LARGE_DIR = "tmp";
	private static String fileName;
	private static int numIterations;
	/**
	 * Stays null unless -dump is given, and null skips the binary dump. dumpUrlFileName works the
	 * same way for -dumpUrl.
	 */
	private static String dumpFileName;
	private static String dumpUrlFileName;
	
	public static void main(String [] args) throws Exception {
		fileName = "file:///home/benchuser/Downloads/sample-archive-part-00000001.arc.gz";
		numIterations = 5;
		
		processInput(args);
		
		if ( dumpFileName != null ) {
			// createNewFile leaves an existing file alone, and the FileOutputStream below
			// truncates it. If the file can't be written, the program exits with status 1.
			File f = new File(dumpFileName);
			f.createNewFile();
			if ( !f.canWrite() ) {
				System.err.println("Can't write to dump file " + f.getAbsolutePath());
				System.exit(1);
			}
			
			long start = System.nanoTime();
			OutputStream os =  new FileOutputStream(f);
			DataOutput out = new DataOutputStream(os);
			System.out.println("Start dumping to " + fileName);
			// The dump runs once, before the timed passes, on its own reader. The printed time
			// includes writing the output.
			dumpSplit(createReader(fileName), out);
			os.close();
			long end = System.nanoTime();
			System.out.println(((end - start)/1e9f) + "s");
		}
		
		if ( dumpUrlFileName != null ) {
			File f = new File(dumpUrlFileName);
			f.createNewFile();
			if ( !f.canWrite() ) {
				System.err.println("Can't write to dump file " + f.getAbsolutePath());
				System.exit(1);
			}
			
			long start = System.nanoTime();
			OutputStream os =  new FileOutputStream(f);
			DataOutput out = new DataOutputStream(os);
			System.out.println("Start dumping to " + fileName);
			dumpUrlsSplit(createReader(fileName), out);
			os.close();
			long end = System.nanoTime();
			System.out.println(((end - start)/1e9f) + "s");
		}
		
		// A new reader is created on every pass, so each pass parses from the start of the file.
		// Reader creation falls inside the measured time. With 0 iterations, only the GC line is
		// printed.
		for ( int i = 0; i < numIterations; i++ ) {
			long start = System.nanoTime();
			readSplit(createReader(fileName));
			long end = System.nanoTime();
			System.out.println(((end - start)/1e9f) + "s");
		}
		System.out.println("GC Stats -- Count: " + JMXStats.getTotalGCCount() + ", Time: " + JMXStats.getTotalGCTime() + "ms");
	}
	
	
	/**
	 * Consumes the reader to its end, counting every record and, separately, those whose key is
	 * null.
	 */
	private static void readSplit(RecordReader<?, Resource> reader) throws IOException, InterruptedException {
		int count = 0;
		int nullKeyCount = 0;
		while ( reader.nextKeyValue() ) {
			Resource res = reader.getCurrentValue();
			if ( res.getKey() == null ) {
				nullKeyCount++;
			}
			count++;
		}
		
		System.out.println("Count: " + count);
		System.out.println("Null key count: " + nullKeyCount);
	}
	
	/**
	 * Uses the same counting loop as readSplit, after also constructing a PlainTextExtractor and
	 * fetching the DocumentUtil instance.
	 */
	private static void readSplitBaseline(RecordReader<?, Resource> reader) throws IOException, InterruptedException {
		int count = 0;
		int nullKeyCount = 0;
		PlainTextExtractor extractor = new PlainTextExtractor("Test", new Configuration());
		int maxDepth = 0;
		DocumentUtil docUtil = DocumentUtil.getInstance();
		
		while ( reader.nextKeyValue() ) {
			Resource res = reader.getCurrentValue();
			if ( res.getKey() == null ) {
				nullKeyCount++;
			}
			count++;
		}
		
		System.out.println("Count: " + count);
		System.out.println("Null key count: " + nullKeyCount);
	}
	
	/**
	 * The split runs from offset 0 to the file's full length as reported by its FileSystem, with
	 * no host hints. For example, a 10 MB file becomes one 10 MB split. ResourceReaderFactory
	 * picks the reader from the file name.
	 */
	private static RecordReader<?, Resource> createReader(String fileName) throws IOException, InterruptedException {
		Configuration conf = new Configuration();
		conf.setBoolean(Collection.TOO_LARGE_IGNORE_REF, true);
		conf.set(Collection.TOO_LARGE_DIR_REF, TOO_LARGE_DIR);
		Path path = new Path(fileName);
		FileSystem fs = path.getFileSystem(conf);
		long fileLen = fs.getFileStatus(path).getLen();
		FileSplit inputSplit = new FileSplit(new Path(fileName), 0, fileLen, new String[0]);
		// A fresh TaskAttemptID gives the reader a task context without a running job.
		TaskAttemptContext taskContext = new TaskAttemptContextImpl(conf, new TaskAttemptID());
		return ResourceReaderFactory.createReader(
				fileName, conf, inputSplit, taskContext);
	}
	
	
	/**
	 * For each resource with a non-null key, writes a writeUTF string of the key followed by "||".
	 * Then, for each family and qualifier in schema order, it writes a writeUTF
	 * "family::qualifier" followed by the value's encoded bytes, with no length prefix, when the
	 * value is non-null. Last come the content bytes, if they are stored in HBase. writeUTF adds a
	 * 2-byte length and throws UTFDataFormatException above 65535 encoded bytes.
	 */
	private static void dumpSplit(RecordReader<?, Resource> reader, DataOutput out) throws IOException, InterruptedException, ExtractionException {
		while ( reader.nextKeyValue() ) {
			Resource res = reader.getCurrentValue();
			if ( res.getKey() != null ) {
				ResourceVersion resVersion = res.getLatestRowVersion(ResourceVersion.class);
				RowSchema schema = res.getSchema();
				
				out.writeUTF(res.getKey() + "||");
				for ( String family : schema.getFamilyNames() ) {
					for ( String qualifier : schema.getQualifierNames(family) ) {
						Object value = resVersion.getQualifierValue(family, qualifier);
						Class<?> cl = schema.getQualifierClass(family, qualifier);
						out.writeUTF(family + "::" + qualifier);
						if ( value != null ) {
							byte[] data = TypesUtil.getEncodeValueByClass(cl, value);
							out.write(data);
						}
					}
				}
				
				if ( resVersion.isContentInHBase() ) {
					InputStream in = resVersion.getContentAsInputStream();
					// Copies the content stream in 4096-byte chunks until read returns -1.
					byte [] buffer = new byte[4096];
					int bytesRead;
					while ( (bytesRead = in.read(buffer)) != -1 ) {
						out.write(buffer, 0, bytesRead);
					}
				}
			}
		}
	}
	
	/**
	 * Writes one line per resource with a non-null key, in the form key TAB archiveName TAB
	 * archiveOffset TAB header length TAB length. writeBytes keeps only the low eight bits of each
	 * char.
	 */
	private static void dumpUrlsSplit(RecordReader<?, Resource> reader, DataOutput out) throws IOException, InterruptedException {
		while ( reader.nextKeyValue() ) {
			Resource res = reader.getCurrentValue();
			if ( res.getKey() != null ) {
				ResourceVersion version = res.getLatestRowVersion(ResourceVersion.class);
				
				out.writeBytes(res.getKey());
				out.writeBytes("\t");
				out.writeBytes((String)version.getQualifierValue("meta", "archiveName"));
				out.writeBytes("\t");
				out.writeBytes(version.getQualifierValue("meta", "archiveOffset").toString());
				out.writeBytes("\t");
				
				// Sums the encoded sizes of the archive header and the HTTP header, counting a
				// missing one as zero. For example, a 120-byte archive header with no HTTP header
				// gives 120.
				int headersLength = 0;
				byte[] archiveHeader = version.getEncodedQualifierValue("meta", "header"); 
				if ( archiveHeader != null ) {
					headersLength += archiveHeader.length;
				}
				byte[] httpHeader = version.getEncodedQualifierValue("meta", "httpHeader");
				if ( httpHeader != null ) {
					headersLength += httpHeader.length;
				}
				out.writeBytes(headersLength + "");
				
				out.writeBytes("\t");
				out.writeBytes(version.getQualifierValue("meta", "length").toString());
				out.writeBytes("\n");
			}
		}
	}
	
	
	/**
	 * Processes all command line arguments.
	 */
	@SuppressWarnings("static-access")
	static void processInput(String[] args) throws Exception {
		// Every option here is optional. Only an unrecognized option is caught and turned into the
		// help text. Other parse errors, such as a missing argument, leave main as exceptions.
		Option file = OptionBuilder.withArgName("file name").hasArg()
				.withDescription("Name of the file").create("file");
	
		Option iter = OptionBuilder.withArgName("#iterations").hasArg()
				.withDescription("Number of iterations").create("iter");
		
		Option dump = OptionBuilder.withArgName("dump to file").hasArg()
				.withDescription("Dumps the parsed resources into the specified file (the dump will be created before the first run)").create("dump");
		
		Option dumpUrl = OptionBuilder.withArgName("dump urls to file").hasArg()
				.withDescription("Dumps the parsed urls into the specified file (the dump will be created before the first run)").create("dumpUrl");
	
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
			// Integer.valueOf throws NumberFormatException on a non-numeric value.
			numIterations = Integer.valueOf(cmd.getOptionValue(iter.getOpt()));
		}
		
		// If an option is absent, its dump field keeps its earlier value, which is null on a
		// normal start.
		if ( cmd.hasOption(dump.getOpt()) ) {
			dumpFileName = cmd.getOptionValue(dump.getOpt());
		}
		
		if ( cmd.hasOption(dumpUrl.getOpt()) ) {
			dumpUrlFileName = cmd.getOptionValue(dumpUrl.getOpt());
		}
	}
}
