package org.apache.hadoop.io.compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.zlib.BuiltInGzipDecompressor;

/**
 * Stand-in, not Hadoop's class: Hadoop's GzipCodec only gives a compressor with the native hadoop
 * library, which no package serves (createCompressor() answers null without it). This one takes
 * its place on the class path (stubs come before hadoop-common) and compresses with
 * java.util.zip: what a compressor is given between two resets becomes one standard gzip member
 * (header, deflate data, CRC-32 and length), so ArcWriter's one member per record works.
 * Uncompressing hands on to Hadoop's BuiltInGzipDecompressor, as Hadoop's codec does here.
 */
public class GzipCodec extends DefaultCodec {

	private int bufferSize() {
		return getConf().getInt("io.file.buffer.size", 4 * 1024);
	}

	public CompressionOutputStream createOutputStream(OutputStream out) throws IOException {
		return createOutputStream(out, createCompressor());
	}

	public CompressionOutputStream createOutputStream(OutputStream out, Compressor compressor) throws IOException {
		return new CompressorStream(out, compressor, bufferSize());
	}

	public Class<? extends Compressor> getCompressorType() {
		return GzipCompressor.class;
	}

	public Compressor createCompressor() {
		return new GzipCompressor();
	}

	public CompressionInputStream createInputStream(InputStream in) throws IOException {
		return createInputStream(in, null);
	}

	public CompressionInputStream createInputStream(InputStream in, Decompressor decompressor) throws IOException {
		return new DecompressorStream(in, decompressor == null ? createDecompressor() : decompressor, bufferSize());
	}

	public Class<? extends Decompressor> getDecompressorType() {
		return BuiltInGzipDecompressor.class;
	}

	public Decompressor createDecompressor() {
		return new BuiltInGzipDecompressor();
	}

	public String getDefaultExtension() {
		return ".gz";
	}

	/** Hands out the gzip header, then the raw deflate data, then the trailer. */
	public static class GzipCompressor implements Compressor {
		// magic, deflate, no flags, no time, no extra flags, unknown OS
		private static final byte[] HEADER = { 0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 255 };

		private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		private final CRC32 crc = new CRC32();
		private final byte[] trailer = new byte[8];
		private int headerOffset, trailerOffset;
		private long bytesRead, bytesWritten;

		public void setInput(byte[] b, int off, int len) {
			deflater.setInput(b, off, len);
			crc.update(b, off, len);
			bytesRead += len;
		}

		public boolean needsInput() {
			return deflater.needsInput();
		}

		public void setDictionary(byte[] b, int off, int len) {
			deflater.setDictionary(b, off, len);
		}

		public long getBytesRead() {
			return bytesRead;
		}

		public long getBytesWritten() {
			return bytesWritten;
		}

		public void finish() {
			deflater.finish();
		}

		public boolean finished() {
			return deflater.finished() && trailerOffset == trailer.length;
		}

		public int compress(byte[] b, int off, int len) throws IOException {
			int n = 0;
			if (headerOffset < HEADER.length) {
				n = Math.min(len, HEADER.length - headerOffset);
				System.arraycopy(HEADER, headerOffset, b, off, n);
				headerOffset += n;
			}
			if (n < len && !deflater.finished()) {
				n += deflater.deflate(b, off + n, len - n);
				if (deflater.finished()) {
					writeInt(trailer, 0, crc.getValue());
					writeInt(trailer, 4, bytesRead);
				}
			}
			if (n < len && deflater.finished()) {
				int t = Math.min(len - n, trailer.length - trailerOffset);
				System.arraycopy(trailer, trailerOffset, b, off + n, t);
				trailerOffset += t;
				n += t;
			}
			bytesWritten += n;
			return n;
		}

		/** Little-endian, the low 32 bits. */
		private static void writeInt(byte[] b, int off, long value) {
			for (int i = 0; i < 4; i++) {
				b[off + i] = (byte) (value >> (8 * i));
			}
		}

		public void reset() {
			deflater.reset();
			crc.reset();
			headerOffset = 0;
			trailerOffset = 0;
			bytesRead = 0;
			bytesWritten = 0;
		}

		public void end() {
			deflater.end();
		}

		public void reinit(Configuration conf) {
			reset();
		}
	}
}
