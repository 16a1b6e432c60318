/*
 * Reads gzip-compressed archive records from one file split and turns each into a Text key and a
 * Resource. initialize opens the file through a BufferedSeekInputStream, seeks to the split start
 * and sets up a gzip codec whose decompressor can report how many compressed bytes it consumed.
 * next scans byte by byte for a gzip member header, decompresses the record's first line as its
 * header, lets Resource.setFromArcRecord read the rest, then seeks to the member's end using that
 * byte count. A record belongs to the split in which its header begins, so its body may run past
 * splitEnd.
 */
package net.alribex.mapred.reader;

import java.io.IOException;
import java.io.InputStream;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.BufferedSeekInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.io.compress.zlib.BuiltInGzipDecompressor;
import org.apache.hadoop.io.compress.zlib.ZlibDecompressor;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceArcReader extends RecordReader<Text,Resource> {
    public static final Logger LOG = LoggerFactory.getLogger(ResourceArcReader.class);
    private int fsBlockSize = 512*1024;
    protected Configuration conf;
    protected long splitStart = 0;
    protected long pos = 0;
    protected long splitEnd = 0;
    protected long splitLen = 0;
    protected BufferedSeekInputStream in;
    protected String archiveName;
    protected String archivePath;
    private Decompressor decomp;

    Text internKey = new Text();
    Resource internValue = new Resource();

    private static byte[] MAGIC = new byte[] { (byte) 0x1F, (byte) 0x8B };

    /**
     * Needs exactly three bytes: the gzip ID bytes followed by compression method 8 (deflate). For
     * example {0x1F, 0x8B, 0x08} passes, while {0x1F, 0x8B, 0x00} or an array of any other length
     * fails.
     */
    public static boolean isMagic(byte[] magic) {
        // verify that we have enough magic bits
        if (magic == null || magic.length!=(MAGIC.length+1)) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (MAGIC[i] != magic[i]) {
                return false;
            }
        }
        // compression method must be deflate
        if (magic[2]!=8) {
            return false;
        }
        return true;
    }

    private CompressionCodec compressionCodec;
    /**
     * Runs initialize itself, so a reader built here, as ResourceReaderFactory does, can be read
     * without a separate initialize call.
     */
    public ResourceArcReader(TaskAttemptContext context, InputSplit split)
            throws IOException, InterruptedException {
        FileSplit fis = (FileSplit)split;
        initialize(split, context);
    }

    @Override
    public void close() throws IOException { in.close(); }

    public Text createKey() {
        return (Text)
                ReflectionUtils.newInstance(Text.class, conf);
    }

    public BytesWritable createValue() {
        return (BytesWritable)
                ReflectionUtils.newInstance(BytesWritable.class, conf);
    }

    /**
     * Fraction of the split passed, capped at 1 because the last record may be read beyond
     * splitEnd; splitStart 1000, splitLen 4000 and position 3000 give 0.5. An empty split reports
     * 0 rather than dividing by zero.
     */
    public float getProgress() throws IOException {
        if (splitEnd == splitStart)
            return 0.0f;
        else
            return Math.min(1.0f, (in.getPos()-splitStart)/(float)splitLen);
    }

    /**
     * One decompressor is kept for the whole split and reused by every record; if GzipCodec cannot
     * be loaded, the codec stays null and only an info message is logged.
     */
    private void initGzipCodec()
    {
        Class<? extends CompressionCodec> codecClass = null;
        try {
            codecClass = conf.getClassByName("org.apache.hadoop.io.compress.GzipCodec").asSubclass(CompressionCodec.class);
            compressionCodec = ReflectionUtils.newInstance(codecClass, conf);

            // the byte count of the decompressor is needed to find the record end
            Object decompressor = compressionCodec.createDecompressor();
            // Only ZlibDecompressor and BuiltInGzipDecompressor expose getBytesRead, which next uses to find where the
            // compressed record ends.
            if (decompressor instanceof ZlibDecompressor || decompressor instanceof BuiltInGzipDecompressor) {
                decomp = (Decompressor) decompressor;
            }
            else {
                throw new IllegalStateException("Only ZlibDecompressor and BuiltInGzipDecompressor work");
            }
        }
        catch (ClassNotFoundException cnfEx) {
            compressionCodec = null;
            LOG.info("!!! Class NotFound Exception thrown setting Gzip codec");
        }


    }

    /**
     * Returns true with key and resource filled for the next record whose header starts inside the
     * split, or false at the split or file end. IOExceptions propagate; any other exception is
     * logged and ends the split with false.
     */
    public boolean next(Text key, Resource resource) throws IOException {
        
        try {
            long startRead=in.getPos();
            long compressedBytes = -1;
            String header;

            // read until an start of GZIP header is found
            byte[] magicBuffer = new byte[3];
            while (startRead < splitEnd){
                boolean foundStart = false;
                boolean emptyMagicBuffer = true;
                LOG.debug("Start searching GZip Header from " + in.getPos());
                int magicRounds = 0;
                while (!foundStart) {
                    magicRounds++;
                    // read 2 bytes
                    if (emptyMagicBuffer) {
                        magicBuffer[0] = (byte) in.read();
                        magicBuffer[1] = (byte) in.read();
                        emptyMagicBuffer = false;
                    }
                    
                    // pos - 2 is where the candidate header would begin; once that reaches
                    // splitEnd the record is left to the next split. With splitEnd 100, a window
                    // starting at byte 99 is still tested, one starting at 100 is not.
                    if (in.getPos() - 2 >= splitEnd) {
                        return false;
                    }
                    
                    // and the third byte; the end of the file ends the search
                    int third = in.read();
                    if (third == -1) {
                        return false;
                    }
                    magicBuffer[2] = (byte) third;
                    if (isMagic(magicBuffer)) {
                        foundStart=true;
                        startRead=in.getPos()-3;
                    } else {
                        magicBuffer[0]=magicBuffer[1];
                        magicBuffer[1]=magicBuffer[2];
                    }
                }
                if (magicRounds > 1) {
                    LOG.debug("Number of magic rounds to find Header: " + magicRounds);
                }
                // read GzipRecord
                in.seek(startRead);
                InputStream zin = null;
                boolean skipRecord = false;
                try {
                    decomp.reset();
                    zin = compressionCodec.createInputStream(in, decomp);
                    StringBuilder sb = new StringBuilder();
                    int data;
                    // The header is the decompressed text up to and including the first newline
                    // (byte 10); each byte becomes one char with no charset decoding, and running
                    // out of data first counts as a bad start.
                    do {
                        data = zin.read();
                        if(data==-1)
                            throw new RuntimeException("Unexpected end ofstream");
                        sb.append((char) data);
                    }

                    while (data != 10);
                    header = sb.toString();
                } catch (Exception e) {
                    LOG.info("Wrong GZIP start position "+startRead+", will try to restart from next position",e);
                    // move to the position after the false header start
                    if (startRead +1 < splitEnd)
                        in.seek(startRead + 1);
                    continue;
                }

                try {
                    resource.setFromArcRecord(archiveName, archivePath, conf, startRead, header, zin);
                    key.set(resource.getKey());
                } catch (IOException ex) {
                    LOG.error("Could not read resource record, skipping ...", ex);
                    // The record is dropped, but its compressed length is still measured below so
                    // scanning resumes after the member, not inside it.
                    skipRecord = true;
                }

                // Compressed bytes taken by the decompressor for this member; a header at 5000
                // with 1200 bytes consumed puts the next member at 6200.
                compressedBytes = decomp instanceof ZlibDecompressor ? ((ZlibDecompressor) decomp).getBytesRead() : ((BuiltInGzipDecompressor) decomp).getBytesRead();
                long newStart = startRead + compressedBytes;

                long currPos = in.getPos();
                LOG.debug("lastPos: " + currPos + ", startread+1:" + (startRead + 1) + ", newStart=" + newStart);
                LOG.debug("pos diff: " + (currPos - startRead));
                // The codec stream reads ahead in chunks, so the raw position can lie past the
                // member end; seeking to newStart undoes that read-ahead.
                in.seek(newStart);

                if (!skipRecord)
                {
                    ResourceVersion version = resource.getLatestRowVersion(ResourceVersion.class);
                    version.setQualifierValue("meta", "archiveLength", compressedBytes);
                    return true;
                }
                
            }
            return false;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            LOG.error("Could not read record",e);
            return false;
        }
    }

    /**
     * Calling this again replaces the stream, split bounds and codec with new ones for the given
     * split.
     */
    public void initialize(InputSplit is, TaskAttemptContext tac)throws IOException, InterruptedException {

        long start = System.currentTimeMillis();
        FileSplit split = (FileSplit) is;
        System.out.println("Split: "+split);
        // get the filesystem and open the file
        Path path = split.getPath();
        conf = tac.getConfiguration();
        FileSystem fs = path.getFileSystem(conf);
        this.archiveName = path.getName();
        this.archivePath = path.getParent().toUri().getPath();
        start = System.currentTimeMillis();
        in = new BufferedSeekInputStream(fs.open(split.getPath(), fsBlockSize), 512*1024, 512 * 1024);
        start = System.currentTimeMillis();

        splitStart = split.getStart();
        // progress bar
        splitEnd = splitStart + split.getLength();


        splitLen = split.getLength();

        start = System.currentTimeMillis();
        in.seek(splitStart);
        start = System.currentTimeMillis();

        start = System.currentTimeMillis();
        this.initGzipCodec();
        start = System.currentTimeMillis();
        start = System.currentTimeMillis();
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        // New objects per record, so keys and values handed out earlier keep their contents.
        internKey = new Text();
        internValue = new Resource();
        return next(internKey, internValue);
    }

    @Override
    public Text getCurrentKey() throws IOException, InterruptedException {
        return internKey;
    }

    @Override
    public Resource getCurrentValue() throws IOException, InterruptedException {
        return internValue;
    }

}
