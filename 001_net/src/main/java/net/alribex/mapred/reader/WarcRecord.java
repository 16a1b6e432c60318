package net.alribex.mapred.reader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import com.google.common.io.ByteStreams;
import com.google.common.io.LimitInputStream;

/**
 * One WARC record read from an uncompressed stream: the version line, the named header fields up
 * to the empty line, then a content block of Content-Length bytes.
 */
public class WarcRecord {

    /**
     * Prefix of the version line, e.g. "WARC/1.0".
     */
    public static final String WARC_MAGIC = "WARC/";

    /**
     * Content blocks below this size (9 MiB, the size Resource keeps in memory) are buffered, so
     * getContent and getContentUTF8 can be called more than once. Larger blocks are a single-pass
     * stream over the source.
     */
    public static final long MAX_BUFFERED_CONTENT = 9437184;

    /**
     * Header field names are stored in lower case, since WARC field names are case-insensitive.
     */
    private final Map<String, String> headers = new HashMap<String, String>();
    private final long contentLength;
    private byte[] content;
    private InputStream contentStream;

    /**
     * Reads the record starting at the current position of the stream; the stream is left at
     * the end of the content block (before the closing CRLF CRLF).
     * 
     * @throws IOException if the stream holds no WARC record or ends too early
     */
    public WarcRecord(InputStream in) throws IOException {
        String line = readLine(in);
        // empty lines before the version line are tolerated
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null || !line.startsWith(WARC_MAGIC)) {
            throw new IOException("Not a WARC record: " + line);
        }
        // Lines without a colon, or starting with one, are ignored. A repeated field keeps its
        // last value.
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                // "Content-Length : 42 " is stored as "content-length" mapped to "42".
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        String length = getHeader("Content-Length");
        if (length == null) {
            throw new IOException("WARC record without Content-Length");
        }
        try {
            contentLength = Long.parseLong(length);
        } catch (NumberFormatException ex) {
            throw new IOException("Bad Content-Length in WARC record: " + length);
        }
        // 1024 bytes are read into an array now. A 10 MiB block stays a stream limited to
        // contentLength bytes.
        if (contentLength < MAX_BUFFERED_CONTENT) {
            content = new byte[(int) contentLength];
            // Throws EOFException if the stream ends before contentLength bytes.
            ByteStreams.readFully(in, content);
        } else {
            // Nothing of the block is read here. Reading the returned stream advances the source
            // by at most contentLength bytes.
            contentStream = new LimitInputStream(in, contentLength);
        }
    }

    /**
     * Reads one header line (ended by LF, a trailing CR is dropped) as UTF-8; null at the end of
     * the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int b;
        // Only LF ends a line; a lone CR stays part of it.
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                // An end of stream between lines gives null. An end of stream inside a line is an
                // error.
                if (line.size() == 0) {
                    return null;
                }
                throw new EOFException("WARC header ends without line end");
            }
            line.write(b);
        }
        // The whole line is decoded at once, so multi-byte UTF-8 characters are kept intact.
        String s = line.toString("UTF-8");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * The value of a header field, whatever the case of its name; null if absent.
     */
    public String getHeader(String name) {
        return headers.get(name.toLowerCase());
    }

    /**
     * The record type, e.g. warcinfo, response, request, metadata, resource, revisit.
     */
    public String getWarcRecordType() {
        return getHeader("WARC-Type");
    }

    /**
     * The URI the record is about, without the angle brackets some writers put around it; null
     * for records without one (warcinfo).
     */
    public String getTargetURI() {
        String uri = getHeader("WARC-Target-URI");
        if (uri != null && uri.startsWith("<") && uri.endsWith(">")) {
            uri = uri.substring(1, uri.length() - 1);
        }
        return uri;
    }

    /**
     * WARC-Date (UTC, e.g. 2014-03-01T12:30:00Z, fractions of a second ignored) in milliseconds.
     * 
     * @throws IOException if the date is missing or malformed
     */
    public long getWarcTimestamp() throws IOException {
        String date = getHeader("WARC-Date");
        // 19 characters is yyyy-MM-ddTHH:mm:ss. Fractions of a second and the zone suffix after
        // them are cut off.
        if (date == null || date.length() < 19) {
            throw new IOException("Missing or malformed WARC-Date: " + date);
        }
        // A new format on each call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Not lenient, so an impossible day fails instead of rolling over into the next month.
        format.setLenient(false);
        try {
            return format.parse(date.substring(0, 19)).getTime();
        } catch (ParseException ex) {
            throw new IOException("Malformed WARC-Date: " + date);
        }
    }

    public long getContentLength() {
        return contentLength;
    }

    /**
     * The content block; a new stream on each call when buffered, else the single-pass stream.
     */
    public InputStream getContent() {
        if (content != null) {
            return new ByteArrayInputStream(content);
        }
        // The same stream on every call; once read, it stays at its end.
        return contentStream;
    }

    /**
     * The content block decoded as UTF-8 (for the small metadata and link records).
     */
    public String getContentUTF8() throws IOException {
        if (content != null) {
            return new String(content, "UTF-8");
        }
        // Reads an unbuffered block to its end, so a second call returns an empty string.
        return new String(ByteStreams.toByteArray(contentStream), "UTF-8");
    }
}
