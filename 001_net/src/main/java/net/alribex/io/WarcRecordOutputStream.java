package net.alribex.io;

import com.google.common.net.InetAddresses;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import net.alribex.IMConfiguration;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.RowSchema;

import org.apache.hadoop.io.IOUtils;

/**
 * Writes WARC records into a stream.
 */
public class WarcRecordOutputStream implements Closeable {
	
	/* All required column families and attributes. */
	public static final RowSchema REQUIRED_DATA_COLUMNS_FOR_METADATA = new RowSchema();
	/**
	 * Superset of the metadata schema plus the columns needed to emit response and resource
	 * records with their archive location.
	 */
	public static final RowSchema REQUIRED_DATA_COLUMNS = new RowSchema();
	static {
		REQUIRED_DATA_COLUMNS_FOR_METADATA.addQualifier(
				"url", "meta", String.class);
		REQUIRED_DATA_COLUMNS_FOR_METADATA.addQualifier(
				"ip", "meta", String.class);
		REQUIRED_DATA_COLUMNS_FOR_METADATA.addQualifier(
				"length", "meta", Long.class);
		REQUIRED_DATA_COLUMNS_FOR_METADATA.addQualifier(
				"mime", "meta", String.class);
		// Must run after the metadata qualifiers are added so they are copied into the full
		// schema.
		REQUIRED_DATA_COLUMNS.addToSchema(REQUIRED_DATA_COLUMNS_FOR_METADATA);
		REQUIRED_DATA_COLUMNS.addQualifier(
				"httpHeader", "meta", byte[].class);
		REQUIRED_DATA_COLUMNS.addQualifier(
				"content", "content", byte[].class);
		REQUIRED_DATA_COLUMNS.addQualifier(
				"archiveOffset", "meta", Long.class);
		REQUIRED_DATA_COLUMNS.addQualifier(
				"archiveName", "meta", String.class);
		REQUIRED_DATA_COLUMNS.addQualifier(
				"archiveLength", "meta", Long.class);
		REQUIRED_DATA_COLUMNS.addQualifier(
				"archivePath", "meta", String.class);
	}

	public final static String DEFAULT_ENCODING = "UTF-8";
	public final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	// WARC format String
	public final static String WARC_MAGIC       = "WARC/";

	// WARC version definition, we use appropriated format
	public final static String WARC_VERSION     = "1.0";
	public final static String WARC_ID          = WARC_MAGIC + WARC_VERSION;

	/* WARC Head Key*/
	public final static String HEADER_KEY_DATE  = "WARC-Date";
	public final static String HEADER_KEY_TYPE  = "WARC-Type";
	public final static String HEADER_KEY_ID    = "WARC-Record-ID";
	public final static String HEADER_KEY_URI   = "WARC-Target-URI";
	public final static String HEADER_KEY_IP    = "WARC-IP-Address";
	public final static String HEADER_KEY_BLOCK_DIGEST   = "WARC-Block-Digest";
	public final static String HEADER_KEY_PAYLOAD_DIGEST = "WARC-Payload-Digest";
	public final static String HEADER_KEY_CONCURRENT_TO  = "WARC-Concurrent-To";
	public final static String HEADER_KEY_WARCINFO_ID = "WARC-Warcinfo-ID";

	// Content Header Key
	public final static String CONTENT_LENGTH   = "Content-Length";
	public final static String CONTENT_TYPE     = "Content-Type";

	// WARC Type 'warcinfo' Record
	public final static String WARCINFO = "warcinfo";
	public final static String RESPONSE = "response";
	public final static String RESOURCE = "resource";
	public final static String METADATA = "metadata";
	
	// Mime
	public final static String WARC_FIELDS_MIMETYPE = "application/warc-fields";
	public final static String HTTP_REQUEST_MIMETYPE = "application/http; msgtype=request";
	public final static String HTTP_RESPONSE_MIMETYPE = "application/http; msgtype=response";
	public final static String IDENTIFIED_PAYLOAD_TYPE_FIELD = "WARC-Identified-Payload-Type";
	

	// Record separator tokens
	public final static String COLON_SPACE = ": ";
	public final static String CRLF        = "\r\n";
	/**
	 * Raw bytes of CRLF, written directly to the stream between header block, payload and record
	 * end.
	 */
	public final static byte[] CRLF_BYTES  = new byte[]{13, 10};
	
	// WARC Info record fields
	public final static String WARCINFO_SOFTWARE = "software";
	public final static String WARCINFO_HOSTNAME = "hostname";
	public final static String WARCINFO_IP = "ip";
	public final static String WARCINFO_IS_PART_OF = "isPartOf";
	public final static String WARCINFO_DESCRIPTION = "description";
	public final static String WARCINFO_OPERATOR = "operator";
	public final static String WARCINFO_USER_AGENT = "http-header-user-agent";
	public final static String WARCINFO_FORMAT = "format";
	public final static String WARCINFO_CONFORMS_TO = "conformsTo";
	
	public final static String DEFAULT_WARCINFO_SOFTWARE = 
			"Mignify platform WARC file writer (Build: " + IMConfiguration.getPlatformBuild() + ")";
	public final static String DEFAULT_WARCINFO_FORMAT = "WARC File Format 1.0";
	public final static String DEFAULT_WARCINFO_CONFORMS_TO = "http://bibnum.bnf.fr/warc/WARC_ISO_28500_version1_latestdraft.pdf";
	


	// reuse pattern in uri conversion
	public final static String WARC_ID_HEAD = "<urn:uuid:";
	/**
	 * Record IDs take the form <urn:uuid:...>; head and tail are appended around a random UUID.
	 */
	public final static String WARC_ID_TAIL = ">";

	/**
	 * Null until the first record is written; set per record by beforeWritingRecord, so with
	 * compression each record gets its own gzip member.
	 */
	protected OutputStream out;
	protected final OutputStream rawOut;
	protected final boolean compressRecords;
	
	protected final String warcInfoId;
	protected final String warcInfoDate;
	protected final Map<String, String> warcInfoFields = new LinkedHashMap<String, String>();
	/**
	 * Guards against writing more than one warcinfo record per stream; set only after the warcinfo
	 * bytes have been written.
	 */
	private boolean warcInfoHasAlreadyBeenWritten = false;
	
	/*
	 * To hold temporarily buffered output before writing it
	 * into final output stream.
	 */
	protected final StringBuilder buf = new StringBuilder();

	// METRICS
	private int numResponseRecord = 0;
	private int numResourceRecord = 0;
	private int numMetadataRecord = 0;
	private int numAllRecord = 0;
	
	public WarcRecordOutputStream(OutputStream out) {
		this(out, false);
	}
	
	public WarcRecordOutputStream(OutputStream out, boolean compressRecords) {
		this.rawOut = out;
		this.compressRecords = compressRecords;
		this.warcInfoId = UUID.randomUUID().toString();
		// The warcinfo date is fixed at construction, not at the time the record is written.
		this.warcInfoDate = dateFormatter.format(new Date());
		initWarcInfoFields();
	}
	
	protected void initWarcInfoFields() {
		warcInfoFields.put(WARCINFO_SOFTWARE, DEFAULT_WARCINFO_SOFTWARE);
		warcInfoFields.put(WARCINFO_FORMAT, DEFAULT_WARCINFO_FORMAT);
		warcInfoFields.put(WARCINFO_CONFORMS_TO, DEFAULT_WARCINFO_CONFORMS_TO);
	}
	
	/** Get the WarcInfo fields. The keys of this {@link Map} are
	 * the names of the fields and the values are their values. By default,
	 * the &#64;software, &#64;format and &#64;conformsTo mappings are set.
	 * Other fields can be specified using this method. */
	public Map<String, String> getWarcInfoFields() {
		// Returns the live map, so changes made through it affect the warcinfo record if it has
		// not yet been written.
		return warcInfoFields;
	}
	
	/** Sets a WarcInfo field.
	 * @param fieldName The name of the field (e.g. WarcRecordOutputStream.WARCINFO_HOSTNAME).
	 * @param fieldValue The value of the field.
	 */
	public void setWarcInfoField(String fieldName, String fieldValue) {
		warcInfoFields.put(fieldName, fieldValue);
	}
	
	/** Sets a WarcInfo fields.
	 * @param fields The map of field names and field values.
	 */
	public void setWarcInfoFields(Map<String, String> fields) {
		// Merges into the defaults; same-named keys replace them but keep their original position
		// in the insertion-ordered map.
		warcInfoFields.putAll(fields);
	}
	
	/* Metrics accessors */
	public int getNumResponseRecord() {
		return numResponseRecord;
	}

	public int getNumResourceRecord() {
		return numResourceRecord;
	}

	public int getNumMetadataRecord() {
		return numMetadataRecord;
	}

	public int getNumAllRecord() {
		return numAllRecord;
	}

	/**
	 * With compression, out wraps rawOut, so closing out also closes rawOut.
	 */
	@Override
	public void close() throws IOException {
		// Nothing written yet: the underlying stream is closed directly
		if(out == null)
			rawOut.close();
		else
			out.close();
	}

	/** Reset the internal buffer. */
	protected final void clearBuffer() {
		buf.setLength(0);
	}

	/**
	 * Write <code>value</code> object to the buffer for edition ended by a
	 * CRLF.
	 */
	protected final void writeToBuffer(Object value) {
		buf.append(value).append(CRLF);
	}

	/**
	 * Write <code>key</code> followed on the same line by <code>value</code>
	 * into the buffer. Line ended by CRLF.
	 */
	protected final void writeToBuffer(String key, Object... values) {
		buf.append(key).append(COLON_SPACE);
		for (Object value : values) {
			buf.append(value);
		}
		buf.append(CRLF);
	}

	/** Get the bytes encoded (using UTF-8) from the buffer. */
	protected final byte[] getBytesFromBuffer() throws UnsupportedEncodingException {
		// Header and payload lengths are computed on these UTF-8 bytes, not on character counts,
		// so non-ASCII values still give a correct Content-Length.
		return buf.toString().getBytes(DEFAULT_ENCODING);
	}

	/** Formatter for the WARC-Date header values. */
	protected final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
	{
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/** Formats a timestamp as a WARC date. */
	protected String dateExp(long timeStamp) {
		return dateFormatter.format(new Date(timeStamp));
	}
	
	protected void beforeWritingRecord() throws IOException {
		// A fresh gzip stream per record makes each record a separate gzip member, so a reader can
		// seek to a record offset and decompress it alone.
		out = compressRecords ? new CompressedStream(rawOut) : rawOut;
	}
	
	protected void afterWritingRecord() throws IOException {
		if(compressRecords) {
			CompressedStream o = (CompressedStream)out;
			// finish writes the gzip trailer without closing rawOut; end then frees the native
			// deflater, which would otherwise leak once per record.
			o.finish();
			o.flush();
			o.end();
		}
	}
	
	/** If the WarcInfo record has not already been written,
	 * write it. */
	protected void writeWarcInfoRecord() throws UnsupportedEncodingException, IOException {
		// Makes a second call a no-op, so callers may call this before every record.
		if(warcInfoHasAlreadyBeenWritten) return;
		beforeWritingRecord();
		// Building payload
		clearBuffer();
		for(Map.Entry<String, String> e : warcInfoFields.entrySet()) {
			writeToBuffer(e.getKey(), e.getValue());
		}
		final byte[] infoStr = getBytesFromBuffer();
		// Writing headers
		clearBuffer();
		writeToBuffer(WARC_ID);
		writeToBuffer(HEADER_KEY_TYPE, WARCINFO);
		writeToBuffer(HEADER_KEY_DATE, warcInfoDate);
		writeToBuffer(HEADER_KEY_ID, WARC_ID_HEAD, warcInfoId, WARC_ID_TAIL);
		writeToBuffer(CONTENT_TYPE, WARC_FIELDS_MIMETYPE);
		// Payload is built first so its byte length is known before the header block is written.
		writeToBuffer(CONTENT_LENGTH, infoStr.length);
		// Write resourcess
		out.write(getBytesFromBuffer());
		out.write(CRLF_BYTES);
		out.write(infoStr);
		// Every record ends with the payload followed by two CRLFs.
		out.write(CRLF_BYTES);
		out.write(CRLF_BYTES);
		// Update metrics
		numAllRecord++;
		warcInfoHasAlreadyBeenWritten = true;
		afterWritingRecord();
	}
	
	/* Gzip stream whose deflater can be released after each record */
	private static class CompressedStream extends GZIPOutputStream {
		public CompressedStream(OutputStream out) throws IOException {
			super(out);
		}
		OutputStream getWrappedStream() { return out; }
		/**
		 * def is the deflater inherited from DeflaterOutputStream; after end() this stream must
		 * not be written to again.
		 */
		public void end() { def.end(); }
	}
	
	protected void writeCommonHeadersToBuffer(ResourceVersion res) {
		String url = res.getQualifierValue("meta", "url");
		// Falls back to the row key when no meta:url value is stored.
		if(url == null) 
			url = res.getKey();
		writeToBuffer(HEADER_KEY_URI, url);
		writeToBuffer(HEADER_KEY_WARCINFO_ID, WARC_ID_HEAD, warcInfoId, WARC_ID_TAIL);
		writeToBuffer(HEADER_KEY_DATE, dateExp(res.getVersion().getTimestamp()));
		String ip = res.getQualifierValue("meta", "ip");
		
		// Only syntactically valid IP literals are written; a host name or malformed value is
		// dropped rather than written as a header.
		if(ip != null && InetAddresses.isInetAddress(ip))
			writeToBuffer(HEADER_KEY_IP, ip);
	}
	
	protected String createAndWriteRecordIdToBuffer() {
		final String recordId = UUID.randomUUID().toString();
		writeToBuffer(HEADER_KEY_ID, WARC_ID_HEAD, recordId, WARC_ID_TAIL);
		return recordId;
	}

	/**
	 * Non-HTTP keys and versions without a stored HTTP header are written as resource records
	 * instead, and that record's ID is returned.
	 */
	protected String writeResponseRecord(ResourceVersion res) throws UnsupportedEncodingException, IOException {
		// TODO: Add "binary" response records for non-http responses and
		// non-http urls.
		if(!res.getKey().startsWith("http://") && !res.getKey().startsWith("https://"))
			return writeResourceRecord(res);
		final byte[] header = res.getQualifierValue("meta", "httpHeader");
		if(header == null) 
			return writeResourceRecord(res);
		beforeWritingRecord();
		// Build headers
		clearBuffer();
		writeToBuffer(WARC_ID);
		writeToBuffer(HEADER_KEY_TYPE, RESPONSE);
		writeCommonHeadersToBuffer(res);
		final String recordId = createAndWriteRecordIdToBuffer();
		writeToBuffer(CONTENT_TYPE, HTTP_RESPONSE_MIMETYPE);
		final String mimeType = res.getQualifierValue("meta", "mime");
		if(mimeType != null)
			writeToBuffer(IDENTIFIED_PAYLOAD_TYPE_FIELD, mimeType);
		// Write resources and headers
		final InputStream in = res.getContentAsInputStream();
		Long length;
		// A missing content stream gives a zero-length payload, so the meta:length value is
		// ignored in that case.
		if(in == null)
			length = 0L;
		else {
			// Use the length coming from the meta:length field.
			length = res.getQualifierValue("meta", "length");
			if(length == null)
				length = (long)res.getContent().length;
		}
		// The response block is the raw HTTP header followed by the body, so Content-Length covers
		// both. Example: a 200-byte header and 1000-byte body gives 1200.
		writeToBuffer(CONTENT_LENGTH, (header.length + length));
		out.write(getBytesFromBuffer());
		out.write(CRLF_BYTES);
		out.write(header);
		if(in != null) {
			// Copies exactly length bytes; meta:length must not exceed the stream's real size, or
			// the copy fails and Content-Length no longer matches the bytes written.
			IOUtils.copyBytes(in, out, length, false);
			in.close();
		}
		out.write(CRLF_BYTES);
		out.write(CRLF_BYTES);
		// Update metrics
		numResponseRecord++;
		numAllRecord++;
		afterWritingRecord();
		return recordId;
	}
	
	protected String writeResourceRecord(ResourceVersion res) throws UnsupportedEncodingException, IOException {
		beforeWritingRecord();
		// Build headers
		clearBuffer();
		writeToBuffer(WARC_ID);
		writeToBuffer(HEADER_KEY_TYPE, RESOURCE);
		writeCommonHeadersToBuffer(res);
		final String recordId = createAndWriteRecordIdToBuffer();
		// Add Content-Type field
		final String mimeType = res.getQualifierValue("meta", "mime");
		// Without meta:mime no Content-Type header is written for the resource.
		if(mimeType != null)
			writeToBuffer(CONTENT_TYPE, mimeType);
		// Write resources and headers
		final InputStream in = res.getContentAsInputStream();
		Long length;
		if(in == null)
			length = 0L;
		else {
			// Use the length coming from the meta:length field.
			length = res.getQualifierValue("meta", "length");
			if(length == null)
				length = (long)res.getContent().length;
		}
		writeToBuffer(CONTENT_LENGTH, length);
		out.write(getBytesFromBuffer());
		out.write(CRLF_BYTES);
		if(in != null) {
			IOUtils.copyBytes(in, out, length, false);
			in.close();
		}
		out.write(CRLF_BYTES);
		out.write(CRLF_BYTES);
		// Update metrics metric
		numResourceRecord++;
		numAllRecord++;
		afterWritingRecord();
		return recordId;
	}
	
	/**
	 * body must be non-null; its byte length becomes Content-Length.
	 */
	protected String writeMetadataRecord(ResourceVersion res, String associatedRecordId, byte[] body, String mimeType) throws UnsupportedEncodingException, IOException {
		beforeWritingRecord();
		// Build headers
		clearBuffer();
		writeToBuffer(WARC_ID);
		writeToBuffer(HEADER_KEY_TYPE, METADATA);
		writeCommonHeadersToBuffer(res);
		final String recordId = createAndWriteRecordIdToBuffer();
		// Links the metadata record to its response or resource record; it is omitted when writing
		// metadata only.
		if(associatedRecordId != null)
			writeToBuffer(HEADER_KEY_CONCURRENT_TO, WARC_ID_HEAD, associatedRecordId, WARC_ID_TAIL);
		if(mimeType != null)
			writeToBuffer(CONTENT_TYPE, mimeType);
		writeToBuffer(CONTENT_LENGTH, body.length);
		// Write resources
		out.write(getBytesFromBuffer());
		out.write(CRLF_BYTES);
		out.write(body);
		out.write(CRLF_BYTES);
		out.write(CRLF_BYTES);
		// Update metrics
		numMetadataRecord++;
		numAllRecord++;
		afterWritingRecord();
		return recordId;
	}
	
	/** Write the resource version in a WARC file without any metadata. */
	public void writeResource(ResourceVersion res) throws IOException {
		try {
			if(!warcInfoHasAlreadyBeenWritten)
				writeWarcInfoRecord();
			// The warcinfo record is written even when res is null, so a call with null only makes
			// sure the file has its header record.
			if(res == null) return;
			writeResponseRecord(res);
		}
		catch(UnsupportedEncodingException ex) {
			// UTF-8 is always available, so this exception is wrapped as unchecked rather than
			// declared.
			throw new RuntimeException(ex);
		}
	}
	
	/** Write the resource version in a WARC file with metadata. */
	public void writeResourceWithMetadata(ResourceVersion res, byte[] metadataBody, String metadataMimeType) throws IOException {
		try {
			if(!warcInfoHasAlreadyBeenWritten)
				writeWarcInfoRecord();
			if(res == null) return;
			// The returned ID may belong to a resource record when the response path fell back.
			String recordId = writeResponseRecord(res);
			if(metadataBody != null)
				writeMetadataRecord(res, recordId, metadataBody, metadataMimeType);
		}
		catch(UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/** Write only metadata about a resource version.
	 * Note that this method does not add the original input resource,
	 * only the metadata. For example, if the metadata describes a PDF file,
	 * only the information about this PDF file and the textual information
	 * extracted (or generated) from it is written,
	 * but not the PDF file itself. */
	public void writeMetadataOnly(ResourceVersion res, byte[] metadataBody, String metadataMimeType) throws IOException {
		try {
			if(!warcInfoHasAlreadyBeenWritten)
				writeWarcInfoRecord();
			if(res == null || metadataBody == null) return;
			writeMetadataRecord(res, null, metadataBody, metadataMimeType);
		}
		catch(UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}
}
