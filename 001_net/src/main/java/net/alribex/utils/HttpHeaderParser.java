package net.alribex.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpParser;
import org.apache.commons.httpclient.ProtocolException;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHeaderParser {

    private static final Logger LOG = LoggerFactory.getLogger(HttpHeaderParser.class);
    public static final String DEFAULT_ENCODING = "ISO-8859-1";
    private StatusLine httpStatus = null;
    private Header[] httpHeaders = null;
    private InputStream is;
    private int contentStartPosition = 0;
    private static final String DATE = "Date";
    private static final String CONTENT_TYPE = "Content-Type";
    private String httpContentType;
    private String httpDate;
    private byte[] headerContent;

    public HttpHeaderParser(final InputStream is) {
        this.is = is;
    }

    public void parse() throws IOException {
        readHttpHeaderFast();
    }

    public int getStatusCode() {
        return httpStatus == null ? -1 : httpStatus.getStatusCode();
    }

    /**
     * Counts the line terminator at the end of a raw line: 2 for "\r\n", 1 for a bare "\n", 0
     * otherwise.
     */
    private int getEolCharsCount(byte[] bytes) {
        int count = 0;
        if (bytes != null && bytes.length > 0 && bytes[bytes.length - 1] == (byte) '\n') {
            count++;
            if (bytes.length > 1 && bytes[bytes.length - 2] == (byte) '\r') {
                count++;
            }
        }
        return count;
    }

    /**
     * Extracts the header-content form the response.
     *
     * @param inputStream
     * @return a byte-array containing header + end of http header
     * @throws IOException
     */
    private byte[] getHeaderContent(final InputStream inputStream) throws IOException {
        // Reads one byte at a time so the stream is left positioned exactly at the first body
        // byte; the whole header is buffered in memory.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(16 * 1024);

        // Statemachine to detect a complete header end.
        // the header end is reached at the first '\n' that closes an empty line
        boolean potentialReturnCharacter = false;
        int lineLength = 0;
        int ch;
        while ((ch = inputStream.read()) != -1) {
            baos.write(ch);

            if (ch == (byte) '\n') {
                //and see if the length of the line was 0, if so, we can be safe.
                if (lineLength == 0) {
                    // The blank line's '\n' is already written, so the returned bytes include the
                    // header terminator.
                    break;
                }
                // the line length was > 0, we start line length calculation again.
                lineLength = 0;
            } else if (ch == (byte) '\r') {
                //we found the possible '\r' so we set the feature
                potentialReturnCharacter = true;
            } else {

                //if we found a '\r' before this character, do some line length calculation
                if (potentialReturnCharacter) {
                    lineLength += 1;
                }
                lineLength += 1;
            }
        }

        return baos.toByteArray();
    }

    private void readHttpHeaderFast() throws IOException {
        byte[] statusBytes = HttpParser.readRawLine(is);
        if (statusBytes == null) {
            throw new IOException("Failed to read http status where one "
                    + " was expected.");
        }
        int eolCount = getEolCharsCount(statusBytes);
        String statusLine = EncodingUtil.getString(statusBytes, 0,
                statusBytes.length - eolCount, DEFAULT_ENCODING);

        boolean isArcHeader = false;
        // A status line starting with "1 1" is taken as an ARC record header, not an HTTP status,
        // and no header block is read after it.
        if (statusLine.startsWith("1 1")) {
            isArcHeader = true;
        } else {
            try {
                if (!statusLine.startsWith("HTTP")) {
                    // Status lines without a protocol prefix get "HTTP " prepended so StatusLine
                    // can parse them.
                    httpStatus = new StatusLine("HTTP " + statusLine);
                } else {
                    httpStatus = new StatusLine(statusLine);
                }
            } catch (ProtocolException ex) {
                LOG.warn("Could not parse HTTP status", ex);
                // An unparsable status is treated like an ARC header, so nothing more is consumed
                // from the stream.
                isArcHeader = true;
            }
        }


        if (!isArcHeader) {
            byte[] headerBytes = getHeaderContent(is);
            // The body offset counts the status line and all header bytes with their line
            // terminators.
            this.contentStartPosition = headerBytes.length + statusBytes.length;
            headerContent = new byte[headerBytes.length + statusBytes.length];
            System.arraycopy(statusBytes, 0, headerContent, 0, statusBytes.length);
            System.arraycopy(headerBytes, 0, headerContent, statusBytes.length, headerBytes.length);

            ByteArrayInputStream bais = new ByteArrayInputStream(headerBytes);
            try {
                httpHeaders = HttpParser.parseHeaders(bais, DEFAULT_ENCODING);
                readMetaData();
            } catch (ProtocolException ex) {
                // Header parse errors are only logged, leaving httpHeaders and the date and
                // content-type fields null while the raw header and offset are still set.
                LOG.warn("Could not parse HTTP header", ex);
            }
        } else {
            // no HTTP headers: only the status line is kept
            this.contentStartPosition = statusBytes.length;
            httpHeaders = new Header[0];
            headerContent = statusBytes;
        }
    }

    public Header[] getHttpHeaders() {
        return httpHeaders;
    }

    public int getContentStartPosition() {
        return this.contentStartPosition;
    }

    public StatusLine getHttpStatus() {
        return this.httpStatus;
    }

    public byte[] getRawHeader() {
        return headerContent;
    }

    private void readMetaData() {
        for (Header h : httpHeaders) {
            if (h.getName().equalsIgnoreCase(DATE)) {
                httpDate = h.getValue();
            } else if (h.getName().equalsIgnoreCase(CONTENT_TYPE)) {
                String[] split = h.getValue().split(";");
                // Only the media type before any ';' is kept, e.g. "text/html; charset=UTF-8"
                // gives "text/html"; header names are matched case-insensitively.
                httpContentType = split.length > 0 ? split[0] : "";
            }
        }
    }

    public String getHttpContentType() {
        return httpContentType;
    }

    public String getHttpDate() {
        return httpDate;
    }
}
