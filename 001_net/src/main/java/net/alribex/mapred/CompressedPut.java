/*
 * Wraps an HBase Put as a Writable whose serialized form is the Put compressed with Snappy. The
 * two-argument constructor compresses at once; write and readFields move those bytes prefixed by
 * their length, and getPut decompresses them into a new Put. The codec is one static instance
 * shared by all objects, and initCodec points it at the configuration of whichever object called
 * it last. main round-trips a sample Put through these steps.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.utils.CompressionUtil;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.SnappyCodec;

public class CompressedPut implements Writable {
    /**
     * Compressed Put bytes; null until compressPut or readFields sets them.
     */
    byte[] bytesCompressed;
    Configuration conf;
    private static CompressionCodec compressionCodec = new SnappyCodec();

    public CompressedPut() {
        conf = new Configuration();
        initCodec();
    }

    public CompressedPut(Put p, Configuration conf) {
        this.conf = conf;
        initCodec();
        compressPut(p);
    }

    public void initCodec() {
        ((SnappyCodec) compressionCodec).setConf(conf);
    }

    /**
     * Writes the Put through a compressing stream into memory. On IOException the error is logged
     * and bytesCompressed keeps its previous value.
     */
    private void compressPut(Put p) {
        ByteArrayOutputStream baosOut = new ByteArrayOutputStream();
        try {
            OutputStream compressedOutputStream = CompressionUtil.getCompressedOutputStream(conf, baosOut, compressionCodec);

            DataOutputStream dataOutputStream = new DataOutputStream(compressedOutputStream);
            p.write(dataOutputStream);
            // Closing before toByteArray flushes the compressor's buffered and trailing data;
            // without it the stored bytes would be cut short.
            dataOutputStream.close();

            bytesCompressed = baosOut.toByteArray();
        } catch (IOException ex) {
            Logger.getLogger(CompressedPut.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reverses compressPut. If reading fails, the error is logged and the Put is returned anyway,
     * possibly not fully read.
     */
    public Put getPut() {
        Put p = new Put();
        InputStream compressedInputStream = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytesCompressed);
            compressedInputStream = CompressionUtil.getCompressedInputStream(conf, bais, compressionCodec);

            DataInputStream dataInputStream = new DataInputStream(compressedInputStream);
            p.readFields(dataInputStream);
        } catch (IOException ex) {
            Logger.getLogger(CompressedPut.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                compressedInputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(CompressedPut.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return p;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // A four-byte length followed by the raw compressed bytes; readFields reads them back in
        // the same order.
        out.writeInt(bytesCompressed.length);
        out.write(bytesCompressed);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        int bytesSize = in.readInt();
        bytesCompressed = new byte[bytesSize];
        in.readFully(bytesCompressed);
    }

    public static void main(String[] args) throws IOException {
        Put p = new Put(Bytes.toBytes("myPut1"));
        // Doubling six times yields 64 copies of the text, a repetitive value that compresses
        // well.
        String val1 = "asdfnoasfo maosdmfoiamsdofm oasid foaosdf oaisdof aosdfo asodf aoisdjf asdofi o";
        val1 = val1 + val1;
        val1 = val1 + val1;
        val1 = val1 + val1;
        val1 = val1 + val1;
        val1 = val1 + val1;
        val1 = val1 + val1;
        p.add(Bytes.toBytes("cf1"), Bytes.toBytes("qualif1"), Bytes.toBytes(val1));
        System.out.println("p1: " + p);


        CompressedPut cp = new CompressedPut(p, new Configuration());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        cp.write(dos);
        dos.close();

        // Built with the no-argument constructor, as a framework would build it, then filled from
        // the serialized bytes.
        CompressedPut cp2 = new CompressedPut();
        cp2.readFields(new DataInputStream(new ByteArrayInputStream(baos.toByteArray())));
        Put p2 = cp2.getPut();
        System.out.println("p2: " + p2);

        System.out.println("p2.compareTo(p) = " + p2.compareTo(p));

    }
}
