package net.alribex.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.CompressionUtil;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A writer to create WARC files. The
 * {@link #init(String)} method opens an {@link OutputStream} to a new local or HDFS file,
 * overwriting any existing one.
 * The content of this {@link OutputStream} is compressed
 * if a {@link CompressionCodec}
 * was specified during the construction of this {@link WarcWriter}. 
 * The method {@link WarcWriter#writeResource(ResourceVersion)}
 * can then be called to add records into the WARC file. */
public class WarcWriter implements ArchiveWriter {

	private static final Logger LOG = LoggerFactory.getLogger(WarcWriter.class);
	
	private WarcRecordOutputStream out = null;
	private final Class<? extends CompressionCodec> codecClass;
	/**
	 * Fields set before init are buffered here and copied into the record stream when the file is
	 * opened.
	 */
	private final Map<String, String> warcInfoFields = new HashMap<String, String>();
	
	public WarcWriter() throws IOException {
		this(GzipCodec.class);
	}
	
	/**
	 * @param codecClass The class of the compression codec to use
	 * (e.g. GzipCodec.class), or null for no compression. */
	public WarcWriter(Class<? extends CompressionCodec> codecClass) {
		this.codecClass = codecClass;
	}
	
	/** Sets a WarcInfo field that will be added to the WARC file.
	 * Before {@link #init(String)} the field is kept and passed on when
	 * the file is opened; afterwards it is set on the underlying
	 * {@link WarcRecordOutputStream}.
	 * @param fieldName The name of the field (e.g. WarcRecordOutputStream.WARCINFO_HOSTNAME).
	 * @param fieldValue The value of the field.
	 */
	public void setWarcInfoField(String fieldName, String fieldValue) {
		// Once the stream exists, fields go straight to it; they take effect only if the warcinfo
		// record has not been written yet.
		if(out == null)
			warcInfoFields.put(fieldName, fieldValue);
		else
			out.setWarcInfoField(fieldName, fieldValue);
	}
	
	/** Sets a WarcInfo fields.
	 * @param fields The map of field names and field values.
	 */
	public void setWarcInfoFields(Map<String, String> fields) {
		if(out == null)
			warcInfoFields.putAll(fields);
		else
			out.setWarcInfoFields(fields);
	}

	@Override
	public void init(String filePath) throws IOException {
		if(out != null) throw new IllegalStateException(
				"The writer has already been initialized.");
		Path path = new Path(filePath);
		Configuration conf = new Configuration();
		// The file system comes from the path's scheme, so a plain path resolves against
		// the configured default (local or HDFS).
		FileSystem fs = path.getFileSystem(conf);
		if(fs.exists(path))
			LOG.warn("Path " + filePath + " already exists, will be overwritten");
		// The second argument overwrites an existing file.
		OutputStream out = fs.create(path, true);
		if(codecClass != null) {
			CompressionCodec codec = CompressionUtil.getCompressionCodec(codecClass,
					conf);
			// Whole-file compression by the codec; the record stream itself is created without
			// per-record gzip, so the two layers are not combined.
			out = codec.createOutputStream(out);
		}
		this.out = new WarcRecordOutputStream(out);
		// Applied before any record is written, so buffered fields reach the warcinfo record.
		this.out.setWarcInfoFields(warcInfoFields);
	}

	@Override
	public void writeResource(ResourceVersion res) throws IOException {
		if(out == null) throw new IllegalStateException(
				"The writer has not been initialized.");
		out.writeResource(res);
	}

	@Override
	public void close() throws IOException {
		// Closing before init is allowed and does nothing.
		if(out != null)
			out.close();
	}

}
