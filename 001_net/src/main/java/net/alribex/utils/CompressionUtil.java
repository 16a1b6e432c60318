package net.alribex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompressionUtil {

	private static final Logger LOG = LoggerFactory.getLogger(CompressionUtil.class);
	
	/**
	 * Create a compression decompressor for Gz
	 * @param config
	 * @return
	 */
	public static Decompressor getGZDecompressor(Configuration config) {

		// Each Gzip helper resolves the codec by class name through the configuration and builds
		// it with ReflectionUtils, so the Configuration is passed to the codec.
		Class<? extends CompressionCodec> codecClass = null;
		try {
			codecClass =
					config.getClassByName("org.apache.hadoop.io.compress.GzipCodec")
					.asSubclass(CompressionCodec.class);
			CompressionCodec  compressionCodec =
					(CompressionCodec) ReflectionUtils.newInstance(codecClass, config);
			
			// get a decompressor
			return compressionCodec.createDecompressor();
			
		} catch (ClassNotFoundException cnfEx) {
			// A missing codec class is turned into an unchecked exception, so callers never
			// receive a null decompressor.
			LOG.info("!!! Class NotFound Exception thrown setting Gzip codec");
			throw new RuntimeException("Could not load decompressor");
		}

		
	}
	
	/**
	 * Create a compression compressor for Gz
	 * @param config
	 * @return
	 */
	public static Compressor getGZCompressor(Configuration config) {

		Class<? extends CompressionCodec> codecClass = null;
		try {
			codecClass =
					config.getClassByName("org.apache.hadoop.io.compress.GzipCodec")
					.asSubclass(CompressionCodec.class);
			CompressionCodec  compressionCodec =
					(CompressionCodec) ReflectionUtils.newInstance(codecClass, config);
			
			// get a compressor
			return compressionCodec.createCompressor();
			
		} catch (ClassNotFoundException cnfEx) {
			LOG.info("!!! Class NotFound Exception thrown setting Gzip codec");
			// The message names the decompressor even though this path builds a compressor.
			throw new RuntimeException("Could not load decompressor");
		}

		
	}
	
	/**
	 * Return an OutputStream that takes care of GZ compression
	 * @param config
	 * @param os
	 * @return
	 * @throws IOException 
	 */
	public static OutputStream getGZOutputStream(Configuration config, OutputStream os) throws IOException {

		Class<? extends CompressionCodec> codecClass = null;
		try {
			codecClass =
					config.getClassByName("org.apache.hadoop.io.compress.GzipCodec")
					.asSubclass(CompressionCodec.class);
			CompressionCodec  compressionCodec =
					(CompressionCodec) ReflectionUtils.newInstance(codecClass, config);
			
			// get a compressing output stream
			return compressionCodec.createOutputStream(os);
			
		} catch (ClassNotFoundException cnfEx) {
			LOG.info("!!! Class NotFound Exception thrown setting Gzip codec");
			throw new RuntimeException("Could not load decompressor");
		}		
	}

	/**
	 * Return the compression codec instance
	 * @param codecCls
	 * @param config
	 * @return
	 */
	public static CompressionCodec getCompressionCodec(Class<? extends CompressionCodec> codecCls, Configuration config) {
		// ReflectionUtils.newInstance passes config to codecs that accept a configuration.
		return (CompressionCodec) ReflectionUtils.newInstance(codecCls, config);
	}
	
	/**
	 * Get a compressing output stream
	 * @param config
	 * @param os
	 * @param compressionCodec
	 * @return
	 * @throws IOException 
	 */
	public static OutputStream getCompressedOutputStream(Configuration config, OutputStream os, CompressionCodec compressionCodec) throws IOException {

		
		// get a compressing output stream
		return compressionCodec.createOutputStream(os);
	}
	
	
	/**
	 * The config parameter is not read here; only the supplied codec is used.
	 */
	public static Decompressor getDecompressor(Configuration config, CompressionCodec compressionCodec) {

		
		// get a decompressor
		return compressionCodec.createDecompressor();
	}
	
	public static Compressor getCompressor(Configuration config, CompressionCodec compressionCodec) {

		
		// get a compressor
		return compressionCodec.createCompressor();
	}
	
	public static InputStream getCompressedInputStream(Configuration config, InputStream is, CompressionCodec compressionCodec) throws IOException {

		
		// return the decompressing input stream
		return compressionCodec.createInputStream(is);
	}
	
}
