package net.alribex.mapred.reader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;
import net.alribex.utils.BufferedSeekInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads gzip-per-record WARC files, resynchronising on gzip headers so a split can start
 * mid-file. A record belongs to the split in which its gzip header starts. Key is the target
 * URL, value the Resource filled from the record. Only the record types Resource reads
 * (response, metadata, link) are returned; warcinfo, request and the others are skipped.
 * A CombineFileSplit is read file after file.
 */
public class ResourceWarcReader extends RecordReader<Text, Resource> {
    public static final Logger LOG = LoggerFactory.getLogger(ResourceWarcReader.class);

    /**
     * Directory against which the file names of link records are resolved (see Resource).
     */
    public static final String CURRENT_PATH_REF = "mapred.current.path";

    /**
     * Only these types reach setFromWarcRecord. Members of other types are still inflated to their
     * end, so the next member's position is known.
     */
    public static final Set<String> READ_TYPES = new HashSet<String>(Arrays.asList("response", "metadata", "link"));

    /**
     * 512 KiB, used for the file system read buffer and for both size arguments of
     * BufferedSeekInputStream.
     */
    private static final int BUFFER_SIZE = 512 * 1024;

    protected Configuration conf;
    protected long splitStart = 0;
    protected long splitEnd = 0;
    protected BufferedSeekInputStream in;
    protected String archiveName;
    protected String archivePath;

    private CombineFileSplit combinedSplit;
    private int fileIndex;

    private Text internKey = new Text();
    private Resource internValue = new Resource();

    public ResourceWarcReader(TaskAttemptContext context, InputSplit split) throws IOException, InterruptedException {
        initialize(split, context);
    }

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
        conf = context.getConfiguration();
        if (split instanceof CombineFileSplit) {
            combinedSplit = (CombineFileSplit) split;
            fileIndex = 0;
            // A combined split starts with its first file; nextKeyValue moves on to the others.
            openFile(combinedFileSplit(0));
        } else {
            combinedSplit = null;
            openFile((FileSplit) split);
        }
    }

    private FileSplit combinedFileSplit(int index) throws IOException {
        // The per-file range of a combined split, carrying the locations of the whole combined
        // split.
        return new FileSplit(combinedSplit.getPath(index), combinedSplit.getOffset(index),
                combinedSplit.getLength(index), combinedSplit.getLocations());
    }

    private void openFile(FileSplit split) throws IOException {
        // the constructor and the framework both initialize: the first stream is closed
        if (in != null) {
            in.close();
        }
        LOG.info("Split: " + split);
        Path path = split.getPath();
        FileSystem fs = path.getFileSystem(conf);
        archiveName = path.getName();
        archivePath = path.getParent().toUri().getPath();
        // Set again for each file, so link records resolve against the directory of the file being
        // read.
        conf.set(CURRENT_PATH_REF, path.getParent().toString());
        in = new BufferedSeekInputStream(fs.open(path, BUFFER_SIZE), BUFFER_SIZE, BUFFER_SIZE);
        splitStart = split.getStart();
        // splitEnd limits only where a member may start. The last member is read past it to its
        // own end.
        splitEnd = splitStart + split.getLength();
        // A split may begin mid-member. The header search skips ahead to the first member that
        // starts in this split.
        in.seek(splitStart);
    }

    /**
     * Position of the next gzip header (1F 8B 08) starting before splitEnd, searched from the
     * current position; -1 if there is none.
     */
    private long findGzipHeader() throws IOException {
        long pos = in.getPos();
        int b0 = in.read();
        int b1 = in.read();
        // pos is the position of b0. With splitEnd 100, a header at 99 belongs to this split
        // although its later bytes lie beyond 100.
        while (pos < splitEnd && b0 != -1 && b1 != -1) {
            int b2 = in.read();
            // The file ends before a complete three-byte header.
            if (b2 == -1) {
                return -1;
            }
            if (b0 == 0x1F && b1 == 0x8B && b2 == 8) {
                // The stream is now three bytes past pos; the caller seeks back to pos.
                return pos;
            }
            b0 = b1;
            b1 = b2;
            pos++;
        }
        return -1;
    }

    /**
     * Fills key and resource from the next readable record of the current file; false at the
     * split end. Data that is no WARC record (a false header match, a corrupt member) is
     * skipped by searching again one byte after its start.
     */
    public boolean next(Text key, Resource resource) throws IOException {
        long start;
        while ((start = findGzipHeader()) >= 0) {
            // The header search has read past the header; parsing must start at its first byte.
            in.seek(start);
            GzipMemberInputStream member;
            WarcRecord record;
            try {
                member = new GzipMemberInputStream(in);
                record = new WarcRecord(member);
            } catch (IOException e) {
                LOG.info("No WARC record at position " + start + ", searching from the next byte: " + e.getMessage());
                // The three magic bytes also occur by chance inside compressed data. Resuming one
                // byte later moves past this match without missing a real header right after it.
                in.seek(start + 1);
                continue;
            }
            boolean read = false;
            try {
                // Records without a target URI, such as warcinfo, or of other types are skipped.
                // Their member is still finished below.
                if (record.getTargetURI() != null && READ_TYPES.contains(record.getWarcRecordType())) {
                    resource.setFromWarcRecord(archiveName, record, conf);
                    key.set(resource.getKey());
                    read = true;
                }
            } catch (Exception ex) {
                // A failure to fill the resource drops only this record. The member is still
                // finished, so the next one is found without searching.
                LOG.error("Could not read resource record at " + start + " in " + archiveName + ", skipping ...", ex);
            }
            long length;
            try {
                // finish inflates the member to its end, so content that setFromWarcRecord did not
                // read is gone after this call.
                length = member.finish();
            } catch (IOException ex) {
                LOG.error("Corrupt gzip member at " + start + " in " + archiveName + ", skipping ...", ex);
                // The member's end is unknown here, so the search restarts one byte after its
                // header.
                in.seek(start + 1);
                continue;
            }
            // The inflater is fed 8192-byte blocks and may have read the source beyond this
            // member. Seeking to start + length puts the stream exactly at the next member.
            in.seek(start + length);
            if (read) {
                // Only response records get their archive location. Start 1000 with length 2500
                // locates the member at bytes 1000 to 3499 of the file.
                if ("response".equals(record.getWarcRecordType())) {
                    ResourceVersion version = (ResourceVersion) resource.getRowVersion(record.getWarcTimestamp());
                    version.setQualifierValue(Resource.METADATA_CF, Resource.ARCHIVE_PATH, archivePath);
                    version.setQualifierValue(Resource.METADATA_CF, Resource.ARCHIVE_OFFSET, start);
                    version.setQualifierValue(Resource.METADATA_CF, Resource.ARCHIVE_LENGTH, length);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        // New objects per record so a caller's previous key and value stay unchanged.
        internKey = new Text();
        internValue = new Resource();
        // When a file of a combined split is exhausted, the next path is opened. A plain file
        // split ends here.
        while (!next(internKey, internValue)) {
            if (combinedSplit == null || fileIndex + 1 >= combinedSplit.getNumPaths()) {
                return false;
            }
            fileIndex++;
            openFile(combinedFileSplit(fileIndex));
        }
        return true;
    }

    @Override
    public Text getCurrentKey() throws IOException, InterruptedException {
        return internKey;
    }

    @Override
    public Resource getCurrentValue() throws IOException, InterruptedException {
        return internValue;
    }

    /**
     * Progress within the current file's range, at most 1 (the last record may run past
     * splitEnd).
     */
    @Override
    public float getProgress() throws IOException {
        // An empty range would divide by zero.
        if (splitEnd == splitStart) {
            return 0.0f;
        }
        // With splitStart 0 and splitEnd 1000, position 1200 after a last member running past the
        // end gives 1.2, capped to 1.
        return Math.min(1.0f, (in.getPos() - splitStart) / (float) (splitEnd - splitStart));
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            // in is set to null afterwards, so a repeated close does nothing.
            in.close();
            in = null;
        }
    }

    /**
     * The uncompressed data of one gzip member (RFC 1952) read from the current position of the
     * source. finish() reads to the end of the member and gives its exact compressed length, so
     * the next member can be found without searching.
     */
    static class GzipMemberInputStream extends InputStream {
        /**
         * Bits of the FLG header byte. FTEXT (1) changes nothing in the layout and needs no
         * handling.
         */
        private static final int FHCRC = 2, FEXTRA = 4, FNAME = 8, FCOMMENT = 16;
        private static final int TRAILER_LENGTH = 8;

        private final InputStream source;
        /**
         * Raw deflate mode: header and trailer are parsed here, and getBytesRead counts only the
         * deflate data.
         */
        private final Inflater inflater = new Inflater(true);
        private final byte[] buffer = new byte[8192];
        /**
         * Fixed part: two magic bytes, method, flags, four MTIME bytes, XFL and OS make 10. The
         * optional fields are added as they are read.
         */
        private int headerLength = 10;

        /**
         * Reads the member header.
         * 
         * @throws IOException if the source holds no valid gzip header here
         */
        GzipMemberInputStream(InputStream source) throws IOException {
            this.source = source;
            if (readByte() != 0x1F || readByte() != 0x8B || readByte() != 8) {
                throw new IOException("No gzip member header");
            }
            int flags = readByte();
            // Bits 5 to 7 are reserved, so a set bit means this is no gzip header.
            if ((flags & 0xE0) != 0) {
                throw new IOException("Reserved gzip flags set");
            }
            // MTIME, XFL, OS
            for (int i = 0; i < 6; i++) {
                readByte();
            }
            if ((flags & FEXTRA) != 0) {
                // XLEN is little-endian. Bytes 0x10 0x00 give 16 extra bytes, and headerLength
                // grows by 18.
                int extra = readByte() | (readByte() << 8);
                headerLength += 2 + extra;
                for (int i = 0; i < extra; i++) {
                    readByte();
                }
            }
            if ((flags & FNAME) != 0) {
                skipZeroTerminated();
            }
            if ((flags & FCOMMENT) != 0) {
                skipZeroTerminated();
            }
            if ((flags & FHCRC) != 0) {
                readByte();
                readByte();
                headerLength += 2;
            }
        }

        private int readByte() throws IOException {
            int b = source.read();
            if (b == -1) {
                throw new EOFException("Unexpected end of gzip member");
            }
            return b;
        }

        private void skipZeroTerminated() throws IOException {
            // The terminating zero is counted too: a name "a.warc" adds 7 bytes.
            do {
                headerLength++;
            } while (readByte() != 0);
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // inflate would return 0 forever for an empty request, so the loop below would never
            // end.
            if (len == 0) {
                return 0;
            }
            try {
                int n;
                // inflate returns 0 while it needs input or once the stream is finished. Each
                // refill passes up to 8192 source bytes, which may reach past this member.
                while ((n = inflater.inflate(b, off, len)) == 0) {
                    if (inflater.finished()) {
                        return -1;
                    }
                    if (inflater.needsDictionary()) {
                        throw new IOException("Gzip member needs a preset dictionary");
                    }
                    if (inflater.needsInput()) {
                        int read = source.read(buffer, 0, buffer.length);
                        if (read == -1) {
                            // The source ended before the deflate stream did, which means the
                            // member is truncated.
                            throw new EOFException("Unexpected end of gzip member");
                        }
                        inflater.setInput(buffer, 0, read);
                    }
                }
                return n;
            } catch (DataFormatException ex) {
                // Turned into an IOException, which next catches to skip the member and search
                // again.
                throw new IOException("Corrupt gzip member: " + ex.getMessage());
            }
        }

        /**
         * Reads the rest of the member and returns its compressed length: header, deflate data
         * and the 8 byte trailer.
         */
        long finish() throws IOException {
            byte[] skip = new byte[8192];
            while (read(skip, 0, skip.length) != -1) {
                // the uncompressed rest is not needed
            }
            // 10 header bytes, 2000 consumed deflate bytes and the 8-byte trailer give 2018. Bytes
            // handed to the inflater beyond the deflate end are not counted.
            long length = headerLength + inflater.getBytesRead() + TRAILER_LENGTH;
            // Frees the inflater's native memory; the stream cannot be read after this.
            inflater.end();
            return length;
        }
    }
}
