/*
 * Writes small WARC and ARC archives through ArchiveFiles and reads them back with readers from
 * ResourceReaderFactory. A reader is either a local reader over the whole file or a split reader
 * built from a Hadoop FileSplit. readAll drains a reader and checks that keys agree, and
 * assertResponse checks the URL, status and body of the latest version. The offsets field is
 * refilled by every write, so a test reads it only after writing the file it cares about.
 */
package net.alribex.mapred.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static net.alribex.mapred.reader.ArchiveFiles.arc;
import static net.alribex.mapred.reader.ArchiveFiles.http;
import static net.alribex.mapred.reader.ArchiveFiles.warc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.alribex.hbase.Resource;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Gzip-per-record WARC and ARC files read through ResourceReaderFactory, whole and in splits.
 */
public class ArchiveReadersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String URL_A = "http://www.example.com/a.html";
    private static final String URL_B = "http://www.example.org/b.html";

    /** Start offsets of the gzip members of the last written file. */
    private final List<Long> offsets = new ArrayList<Long>();

    private File write(String name, String... records) throws IOException {
        return ArchiveFiles.write(new File(tmp.getRoot(), name), offsets, records);
    }

    private File warcFile() throws IOException {
        return write("test.warc.gz",
                warc("response", URL_A, http(200, "<html>A</html>")),
                warc("request", URL_B, "GET /b.html HTTP/1.1\r\n\r\n"),
                warc("response", URL_B, http(404, "gone")));
    }

    private File arcFile() throws IOException {
        // The first ARC record is the filedesc header with its own length-prefixed description
        // block, and readsArcRecords expects the reader to return it as a resource too.
        String desc = "1 0 test\nURL IP-address Archive-date Content-type Archive-length\n";
        return write("test.arc.gz",
                "filedesc://test.arc 0.0.0.0 20140301123000 text/plain " + desc.length() + "\n" + desc + "\n",
                arc(URL_A, http(200, "<html>A</html>")),
                arc(URL_B, http(404, "gone")));
    }

    private static List<Resource> readAll(RecordReader<?, Resource> reader) throws Exception {
        List<Resource> resources = new ArrayList<Resource>();
        while (reader.nextKeyValue()) {
            // The key the reader reports for each record must match the key of the resource value.
            assertEquals(reader.getCurrentValue().getKey(), reader.getCurrentKey().toString());
            resources.add(reader.getCurrentValue());
        }
        reader.close();
        return resources;
    }

    private static List<Resource> readSplit(File file, long start, long end) throws Exception {
        Configuration conf = new Configuration();
        // FileSplit takes a length, so the exclusive end becomes end - start; no host locations
        // are given.
        FileSplit split = new FileSplit(new Path(file.getPath()), start, end - start, new String[0]);
        return readAll(ResourceReaderFactory.createReader(file.getPath(), conf, split,
                new TaskAttemptContextImpl(conf, new TaskAttemptID())));
    }

    private static void assertResponse(Resource resource, String url, String status, String body) throws Exception {
        assertEquals(url, resource.getKey());
        ResourceVersion version = resource.getLatestRowVersion(ResourceVersion.class);
        assertEquals(status, version.getStatusCode());
        assertArrayEquals(body.getBytes("UTF-8"), version.getContent());
    }

    @Test
    public void readsWarcResponsesAndSkipsOtherRecords() throws Exception {
        // The request record in the middle is skipped, leaving the two responses in file order.
        List<Resource> resources = readAll(ResourceReaderFactory.createLocalReader(warcFile().getPath()));
        assertEquals(2, resources.size());
        assertResponse(resources.get(0), URL_A, "200", "<html>A</html>");
        assertResponse(resources.get(1), URL_B, "404", "gone");
        ResourceVersion version = resources.get(1).getLatestRowVersion(ResourceVersion.class);
        // offsets.get(2) is the start of the third gzip member, the 404 response, which the reader
        // stores as meta:archiveOffset.
        assertEquals(offsets.get(2), version.getQualifierValue("meta", "archiveOffset"));
        // The expected timestamp is the default WARC-Date of ArchiveFiles.warc in epoch
        // milliseconds.
        assertEquals(1393677000000L, version.getVersion().getTimestamp());
    }

    @Test
    public void readsLowerCaseHttpHeaderNames() throws Exception {
        // This response block has no Content-Length header and a lower-case content-type, which
        // must still set the MIME type.
        File warc = write("lower.warc.gz", warc("response", URL_A, "HTTP/1.1 200 X\r\ncontent-type: text/plain\r\n\r\nA"));
        Resource resource = readAll(ResourceReaderFactory.createLocalReader(warc.getPath())).get(0);
        assertEquals("text/plain", resource.getLatestRowVersion(ResourceVersion.class).getMime());
    }

    @Test
    public void readsArcRecords() throws Exception {
        List<Resource> resources = readAll(ResourceReaderFactory.createLocalReader(arcFile().getPath()));
        assertEquals(3, resources.size());
        assertEquals("filedesc://test.arc", resources.get(0).getKey());
        assertResponse(resources.get(1), URL_A, "200", "<html>A</html>");
        assertResponse(resources.get(2), URL_B, "404", "gone");
    }

    @Test
    public void splitStartingMidRecordResynchronisesOnNextRecord() throws Exception {
        File warc = warcFile();
        long length = warc.length();
        // the record starting at 0 belongs to the first split even though it runs past its end
        List<Resource> first = readSplit(warc, 0, 1);
        assertEquals(1, first.size());
        assertResponse(first.get(0), URL_A, "200", "<html>A</html>");
        // From byte 1 the reader resynchronises on the next gzip member, the request record, which
        // it skips, so only the 404 response comes back.
        List<Resource> rest = readSplit(warc, 1, length);
        assertEquals(1, rest.size());
        assertResponse(rest.get(0), URL_B, "404", "gone");

        File arc = arcFile();
        // offsets now holds the ARC file's member starts. Starting one byte inside the URL_A
        // record skips that record, so the reader continues from the URL_B record.
        rest = readSplit(arc, offsets.get(1) + 1, arc.length());
        assertEquals(1, rest.size());
        assertResponse(rest.get(0), URL_B, "404", "gone");
    }
}
