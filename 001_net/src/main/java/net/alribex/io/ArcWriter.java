/*
 * Writes resources into one file, each as its own compressed member (gzip by default). Call init
 * to open or overwrite the target file. Each writeResource call then appends a member made of the
 * optional UTF-8 header, the encoded meta:httpHeader value, the content and a newline. close
 * closes the file.
 */
package net.alribex.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.CompressionUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.io.compress.GzipCodec;

public class ArcWriter implements ArchiveWriter {

	private static final Log LOG = LogFactory.getLog(ArcWriter.class);

	private OutputStream os;
	private boolean initialized = false;
	/**
	 * These field initializers run before any constructor body. FileSystem.get can throw
	 * IOException, so both constructors must declare it.
	 */
	Configuration conf = new Configuration();
	FileSystem dfs = FileSystem.get(conf);
	CompressionCodec codec;
	Compressor compressor;

	public ArcWriter() throws IOException {
		this(GzipCodec.class);
	}

	public ArcWriter(Class<? extends CompressionCodec> codecCls)
			throws IOException {
		this.codec = CompressionUtil.getCompressionCodec(codecCls, conf);
		// A single compressor is reused for every resource, so writeResource resets it before each
		// use.
		this.compressor = CompressionUtil.getCompressor(conf, this.codec);
	}

	@Override
	public void init(String filePath) throws IOException {
		Path path = new Path(filePath);
		// The default filesystem chosen at construction is replaced by the one the path's scheme
		// selects.
		dfs = path.getFileSystem(conf);
		if (dfs.exists(path)) {
			LOG.warn("Path " + filePath + " already exists, will be overwritten");
		}
		// Opens with overwrite set, so an existing file is replaced after the warning.
		this.os = dfs.create(path, true);
		this.initialized = true;
	}

	@Override
	public void writeResource(ResourceVersion res) throws IOException {
		assureInitialized();
		compressor.reset();
		CompressionOutputStream cos = this.codec.createOutputStream(this.os,
				this.compressor);
		if (res.getHeader() != null) {
			cos.write(res.getHeader().getBytes("UTF-8"));
		}
		cos.write(res.getEncodedQualifierValue("meta", "httpHeader"));
		InputStream is = res.getContentAsInputStream();
		if (is != null) {
			// Content is copied in 512 KiB chunks, so a large resource is never held in memory at
			// once.
			byte[] readBuffer = new byte[512 * 1024];
			int numBytes = 0;
			while ((numBytes = is.read(readBuffer)) != -1) {
				cos.write(readBuffer, 0, numBytes);
			}
		}
		// write closing newline
		cos.write('\n');
		// finish ends the compressed member but leaves os open, so the next resource starts a new
		// member in the same file.
		cos.finish();
	}

	@Override
	public void close() throws IOException {
		// Does nothing if init was never called, because os is still null.
		if (this.os != null) {
			this.os.close();
		}
	}

	private void assureInitialized() {
		if (!this.initialized) {
			LOG.error("Was not initialized");
			throw new RuntimeException("Was not initialized");
		}
	}

}
