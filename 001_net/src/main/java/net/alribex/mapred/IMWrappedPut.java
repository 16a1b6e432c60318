/*
 * Carries an HBase Put through MapReduce serialization, optionally Snappy-compressing it. write
 * emits a boolean flag, then either the Put's own serialized form or an int length followed by the
 * compressed bytes; readFields reads the flag to choose which form to parse. All instances share
 * one codec, while each thread has its own compressor and decompressor, reset after every record.
 */
package net.alribex.mapred;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.alribex.IMConfiguration;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.io.compress.SnappyCodec;

/**
 * Wrapper around HBase Put class that also supports compression
 */
public class IMWrappedPut implements Writable {

  private static final SnappyCodec codec;
  /**
   * Compressor objects hold state, so each thread gets its own instead of sharing one.
   */
  private static final ThreadLocal<Compressor> compressor;
  private static final ThreadLocal<Decompressor> decompressor;

  static {
    codec = new SnappyCodec();
    codec.setConf(IMConfiguration.create());

    compressor = new ThreadLocal<Compressor>() {
      @Override
      protected Compressor initialValue() {
        return codec.createCompressor();
      }
    };
    decompressor = new ThreadLocal<Decompressor>() {
      @Override
      protected Decompressor initialValue() {
        return codec.createDecompressor();
      }
    };
  };

  private Put put;
  /**
   * Off unless setCompression(true) is called; it only affects write, since readFields takes the
   * form from the stream's flag.
   */
  private boolean compression;

  public IMWrappedPut() {
    /* empty */
  }

  public IMWrappedPut(Put put) {
    this.put = put;
  }

  public void setPut(Put put) {
    this.put = put;
  }

  public void setCompression(boolean active) {
    this.compression = active;
  }

  public Put getPut() {
    return put;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeBoolean(this.compression);

    if (!this.compression) {
      put.write(out);
    } else {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      OutputStream compressedStream = codec.createOutputStream(stream, compressor.get());
      DataOutputStream compressedOut = new DataOutputStream(compressedStream);
      put.write(compressedOut);
      // Closing flushes the compressor's last output into the buffer before its bytes are taken.
      compressedOut.close();
      compressor.get().reset();

      byte[] compressedData = stream.toByteArray();
      // The length prefix lets readFields take exactly this record's bytes, leaving the next
      // record in the stream untouched.
      out.writeInt(compressedData.length);
      out.write(compressedData);
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    boolean compressed = in.readBoolean();

    // A new Put every time, so a reused instance keeps nothing from the previous record.
    put = new Put();

    if (!compressed) {
      put.readFields(in);
    } else {
      int compressedlength = in.readInt();
      byte[] compressedBuffer = new byte[compressedlength];
      in.readFully(compressedBuffer);

      InputStream stream = codec.createInputStream(
          new ByteArrayInputStream(compressedBuffer),
          decompressor.get()
        );
      put.readFields(new DataInputStream(stream));
      stream.close();
      decompressor.get().reset();
    }
  }
}
