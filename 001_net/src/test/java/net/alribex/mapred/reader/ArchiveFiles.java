/*
 * Builds HTTP, WARC and ARC record text by string concatenation and writes records as a sequence
 * of separately gzipped members. It reports where each member starts, so tests can aim splits at
 * record boundaries.
 */
package net.alribex.mapred.reader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/** Small gzip-per-record WARC and ARC files for the tests. */
public final class ArchiveFiles {

    private ArchiveFiles() {
    }

    /**
     * Content-Length is the body's character count, which matches its UTF-8 byte count only for
     * ASCII bodies, so bodies must be ASCII for the header to be right.
     */
    public static String http(int status, String body) {
        return "HTTP/1.1 " + status + " X\r\nContent-Type: text/html\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    }

    public static String warc(String type, String url, String block) {
        return warc(type, url, "2014-03-01T12:30:00Z", block);
    }

    public static String warc(String type, String url, String date, String block) {
        return "WARC/1.0\r\nWARC-Type: " + type + "\r\nWARC-Target-URI: " + url
                + "\r\nWARC-Date: " + date + "\r\nContent-Length: " + block.length() + "\r\n\r\n" + block + "\r\n\r\n";
    }

    public static String arc(String url, String block) {
        return url + " 10.0.0.1 20140301123000 text/html " + block.length() + "\n" + block + "\n";
    }

    /** Writes each record as its own gzip member; the members' start offsets go into offsets. */
    public static File write(File file, List<Long> offsets, String... records) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        offsets.clear();
        for (String record : records) {
            // The file was truncated when opened, so the first offset is 0. Each later offset is
            // the file's size after the previous member, which holds because every member is
            // flushed before the next length is read.
            offsets.add(file.length());
            ByteArrayOutputStream member = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(member);
            gz.write(record.getBytes("UTF-8"));
            gz.close();
            out.write(member.toByteArray());
            out.flush();
        }
        out.close();
        return file;
    }
}
