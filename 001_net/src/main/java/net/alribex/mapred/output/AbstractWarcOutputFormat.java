/*
 * Hadoop output format base that writes WARC records into files in the task's work directory.
 * Compression, size-based file rolling and warcinfo header fields are read from the job
 * configuration. The static setters store these settings on a Configuration or Job, and each
 * writer's constructor reads them once. A subclass's write method calls getWarcOutput for every
 * record; that call opens the first file lazily and, once the bytes written to the file system
 * stream pass the split size, closes that file and opens the next numbered one. close finishes
 * only the stream that is still open.
 */
package net.alribex.mapred.output;

import java.io.IOException;
import java.util.Map;

import net.alribex.io.WarcRecordOutputStream;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.ReflectionUtils;

public abstract class AbstractWarcOutputFormat<VALUEOUT> extends FileOutputFormat<NullWritable, VALUEOUT> {
	public static final String WARC_FILE_NAME_SUFFIX = ".warc";
	public static final String COMPRESSED_WARC_FILE_NAME_SUFFIX = ".warc.gz";
	
	public static enum CompressionType {
		none,
		gzip,
		gzip_heritrix;
	}
	public static final String COMPRESSION_FIELD = "im.platform.warcoutput.compression";

	/**
	 * Sentinel split size meaning one output file per task; passing it to setFileSplitSize turns
	 * rolling off again.
	 */
	public static final long NOT_SPLIT = -1L;
	public static final String FILE_SPLIT_SIZE_FIELD = "im.platform.warcoutput.filesplitsize";
	public static final String WARC_INFO_FIELDS_PREFIX = "im.platform.warcoutput.warcinfo.";
	/**
	 * Same text as WARC_INFO_FIELDS_PREFIX with the dots escaped for getValByRegex, so the two
	 * constants must be changed together.
	 */
	public static final String WARC_INFO_FIELDS_RE="im\\.platform\\.warcoutput\\.warcinfo\\.";
	
	
    protected abstract class AbstractWarcFileRecordWriter<VALUEOUT> extends RecordWriter<NullWritable, VALUEOUT> {
        protected final TaskAttemptContext job;
        private final CompressionType compressionType;
        private final CompressionCodec compressionCodec;
        private final String fileNameSuffix;
        private final long splitBySize;
		private final Map<String, String> warcInfoFields;

        /**
         * Index of the current part file; it starts at 0 and grows by one on each roll.
         */
        private int fileCount = 0;
        /**
         * Replaced for each new file; its byte count is what the split check reads, and it sits
         * below any gzip codec, so it counts compressed bytes.
         */
        private CountingOutputStream countingOut;
        private WarcRecordOutputStream warcOutput = null;

        public AbstractWarcFileRecordWriter(TaskAttemptContext job) {
            this.job = job;
            Configuration conf = job.getConfiguration();
            // An unset key gives none, which means plain .warc files.
            compressionType = conf.getEnum(COMPRESSION_FIELD, CompressionType.none);
            // A codec is built only for plain gzip; gzip_heritrix gets the raw counting stream and
            // leaves compression to the flag passed to WarcRecordOutputStream.
            compressionCodec = compressionType == CompressionType.gzip
            		? ReflectionUtils.newInstance(GzipCodec.class, conf)
                    : null;
            fileNameSuffix = (compressionType == CompressionType.none
            		? WARC_FILE_NAME_SUFFIX
            		: COMPRESSED_WARC_FILE_NAME_SUFFIX);
            splitBySize = conf.getLong(FILE_SPLIT_SIZE_FIELD, NOT_SPLIT);
			// Keys keep their full configuration name here; the prefix is stripped when a stream
			// is opened.
			warcInfoFields = conf.getValByRegex(WARC_INFO_FIELDS_RE);
        }

        protected WarcRecordOutputStream getWarcOutput() throws IOException {
        	if (warcOutput != null) {
	        	// The check runs before a record is written, so a file can pass the split size by
	        	// up to one record. For example, with a split of 100, a file at 90 bytes still
	        	// takes a 50-byte record and reaches 140; the next call then rolls. A file at
	        	// exactly 100 bytes is not rolled.
	        	if (splitBySize == NOT_SPLIT || countingOut.getByteCount() <= splitBySize) {
	        		return warcOutput;
	        	}
	        	// close the old stream
	        	warcOutput.close();
	        	warcOutput = null;
	        	++ fileCount;
        	}
        	// create a new stream
        	String extension = splitBySize != NOT_SPLIT ? "-" + fileCount + fileNameSuffix : fileNameSuffix;
            Path file = getDefaultWorkFile(job, extension);
            FileSystem fs = file.getFileSystem(job.getConfiguration());
            // The false overwrite flag makes create fail rather than replace an existing file.
            countingOut = new CountingOutputStream(fs.create(file, false));
            boolean gzip_heritrix = compressionType == CompressionType.gzip_heritrix;
            warcOutput = new WarcRecordOutputStream(
                    compressionCodec != null
                            ? compressionCodec.createOutputStream(countingOut)
                            : countingOut,
                    gzip_heritrix);
			// Applied to every new stream, so each part file carries the same warcinfo fields;
			// values are trimmed of surrounding whitespace.
			for (Map.Entry<String, String> e : warcInfoFields.entrySet()) {
				// For example, "im.platform.warcoutput.warcinfo.operator" becomes the field name
				// "operator".
				String fieldName = e.getKey().substring(WARC_INFO_FIELDS_PREFIX.length());
				warcOutput.setWarcInfoField(fieldName, e.getValue().trim());
			}
    		return warcOutput;
        }
        @Override
        public void close(TaskAttemptContext context) throws IOException, InterruptedException {
            // Files that were rolled are already closed; if no record was ever written, no file
            // was created and nothing is closed.
            if (warcOutput != null) {
            	warcOutput.close();
            }
        }
    }

    /**
     * Each key is stored under WARC_INFO_FIELDS_PREFIX, overwriting any earlier value for it; keys
     * set before and missing from this map stay in place.
     */
    public static void setWarcInfoFields(Configuration conf, Map<String, String> fields) {
    	for (Map.Entry<String, String> e : fields.entrySet()) {
    		conf.set(WARC_INFO_FIELDS_PREFIX + e.getKey(), e.getValue());
    	}
    	
    }

    public static void setWarcInfoFields(Job job, Map<String, String> fields) {
		setWarcInfoFields(job.getConfiguration(), fields);
	}

	public static void setCompressionType(Configuration conf, CompressionType compressionType) {
    	conf.setEnum(COMPRESSION_FIELD, compressionType);
    }

    public static void setCompressionType(Job job, CompressionType compressionType) {
    	setCompressionType(job.getConfiguration(), compressionType);
    }

	/**
	 * The size is in bytes counted at the file system stream; NOT_SPLIT disables rolling.
	 */
	public static void setFileSplitSize(Configuration conf, long splitSize) {
		conf.setLong(FILE_SPLIT_SIZE_FIELD, splitSize);
	}

	public static void setFileSplitSize(Job job, long splitSize) {
		setFileSplitSize(job.getConfiguration(), splitSize);
	}

}
