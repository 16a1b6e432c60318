/*
 * Compresses and uncompresses Hadoop block-format data with snappy-java. The compressor gathers
 * input up to the buffer size (256 KiB unless configured), compresses that much as one chunk once
 * drained, and hands the chunk out over as many compress calls as the caller's buffer needs. The
 * decompressor uncompresses each chunk it is given whole and hands the result out the same way.
 */
package org.apache.hadoop.io.compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.xerial.snappy.Snappy;

/**
 * Stand-in, not Hadoop's class: Hadoop's SnappyCodec needs the native hadoop library, which no
 * package serves. This one takes its place on the class path (stubs come before hadoop-common) and
 * hands the compression on to snappy-java, in Hadoop's block format (BlockCompressorStream:
 * block length, then length-prefixed compressed chunks), so that HBase column families, map
 * outputs and the platform's compressed puts work.
 */
public class SnappyCodec implements Configurable, CompressionCodec {

	private Configuration conf;

	public void setConf(Configuration conf) {
		this.conf = conf;
	}

	public Configuration getConf() {
		return conf;
	}

	private int bufferSize() {
		return conf == null ? 256 * 1024 : conf.getInt("io.compression.codec.snappy.buffersize", 256 * 1024);
	}

	public CompressionOutputStream createOutputStream(OutputStream out) throws IOException {
		return createOutputStream(out, createCompressor());
	}

	public CompressionOutputStream createOutputStream(OutputStream out, Compressor compressor) throws IOException {
		return new BlockCompressorStream(out, compressor, bufferSize(), bufferSize() / 6 + 32);
	}

	public Class<? extends Compressor> getCompressorType() {
		return SnappyCompressor.class;
	}

	public Compressor createCompressor() {
		return new SnappyCompressor(bufferSize());
	}

	public CompressionInputStream createInputStream(InputStream in) throws IOException {
		return createInputStream(in, createDecompressor());
	}

	public CompressionInputStream createInputStream(InputStream in, Decompressor decompressor) throws IOException {
		return new BlockDecompressorStream(in, decompressor, bufferSize());
	}

	public Class<? extends Decompressor> getDecompressorType() {
		return SnappyDecompressor.class;
	}

	public Decompressor createDecompressor() {
		return new SnappyDecompressor();
	}

	public String getDefaultExtension() {
		return ".snappy";
	}

	/** Gathers up to a buffer of input, then hands it out as one compressed chunk. */
	public static class SnappyCompressor implements Compressor {
		private final byte[] input;
		private int inputLength;
		private byte[] pending;
		private int pendingOffset, pendingLength;
		private byte[] output = new byte[0];
		private int outputOffset;
		private boolean finish;
		private long bytesRead, bytesWritten;

		public SnappyCompressor(int bufferSize) {
			input = new byte[bufferSize];
		}

		public void setInput(byte[] b, int off, int len) {
			pending = b;
			pendingOffset = off;
			pendingLength = len;
			bytesRead += len;
			fill();
		}

		private void fill() {
			int n = Math.min(pendingLength, input.length - inputLength);
			System.arraycopy(pending == null ? input : pending, pendingOffset, input, inputLength, n);
			inputLength += n;
			pendingOffset += n;
			pendingLength -= n;
		}

		public boolean needsInput() {
			return outputOffset == output.length && inputLength < input.length && pendingLength == 0;
		}

		public void setDictionary(byte[] b, int off, int len) {
			// Throws here, unlike Hadoop's SnappyCompressor, which ignores a dictionary and
			// returns.
			throw new UnsupportedOperationException("snappy has no dictionary");
		}

		public long getBytesRead() {
			return bytesRead;
		}

		public long getBytesWritten() {
			return bytesWritten;
		}

		public void finish() {
			finish = true;
		}

		public boolean finished() {
			return finish && outputOffset == output.length && inputLength == 0 && pendingLength == 0;
		}

		public int compress(byte[] b, int off, int len) throws IOException {
			if (outputOffset == output.length) {
				fill();
				if (inputLength == 0) {
					return 0;
				}
				output = new byte[Snappy.maxCompressedLength(inputLength)];
				output = java.util.Arrays.copyOf(output, Snappy.compress(input, 0, inputLength, output, 0));
				outputOffset = 0;
				inputLength = 0;
			}
			int n = Math.min(len, output.length - outputOffset);
			System.arraycopy(output, outputOffset, b, off, n);
			outputOffset += n;
			bytesWritten += n;
			return n;
		}

		public void reset() {
			inputLength = 0;
			pendingLength = 0;
			output = new byte[0];
			outputOffset = 0;
			finish = false;
			bytesRead = 0;
			bytesWritten = 0;
		}

		public void end() {
		}

		public void reinit(Configuration conf) {
			reset();
		}
	}

	/** Uncompresses one chunk at a time and hands the result out. */
	public static class SnappyDecompressor implements Decompressor {
		private byte[] chunk;
		private int chunkLength;
		private byte[] output = new byte[0];
		private int outputOffset;
		private boolean used;

		public void setInput(byte[] b, int off, int len) {
			chunk = java.util.Arrays.copyOfRange(b, off, off + len);
			chunkLength = len;
		}

		public boolean needsInput() {
			return chunkLength == 0 && outputOffset == output.length;
		}

		public void setDictionary(byte[] b, int off, int len) {
			// Throws here, unlike Hadoop's SnappyDecompressor, which ignores a dictionary and
			// returns.
			throw new UnsupportedOperationException("snappy has no dictionary");
		}

		public boolean needsDictionary() {
			return false;
		}

		/** Finished once it has handed out all it was given; a fresh or reset one is not. */
		public boolean finished() {
			return used && needsInput();
		}

		public int decompress(byte[] b, int off, int len) throws IOException {
			if (outputOffset == output.length && chunkLength > 0) {
				output = Snappy.uncompress(chunk);
				outputOffset = 0;
				used = true;
				chunkLength = 0;
			}
			int n = Math.min(len, output.length - outputOffset);
			System.arraycopy(output, outputOffset, b, off, n);
			outputOffset += n;
			return n;
		}

		public int getRemaining() {
			return chunkLength;
		}

		public void reset() {
			chunkLength = 0;
			output = new byte[0];
			outputOffset = 0;
			used = false;
		}

		public void end() {
		}
	}
}
