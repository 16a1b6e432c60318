/*
 * Wraps one version of a Resource row and maps its fields to qualifiers in the "content", "meta"
 * and "webgraph" column families through RowVersion's getQualifierValue and setQualifierValue. The
 * owning Resource is bound in initialize, and the key accessors and the content stream depend on
 * it. Content is either stored in an HBase cell or on HDFS at the path held in contentPath.
 * getContentAsInputStream picks the source, and getContent(int) builds a bounded byte array from
 * it. Static helpers classify status-code strings by range.
 */
package net.alribex.hbase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import net.alribex.hbase.impl.StringArrayWritable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class ResourceVersion extends RowVersion {

	public final static String CONTENT_CF = "content";
	public final static String METADATA_CF = "meta";

	public final static String CONTENT_NAME = "content";
	public final static String IP_NAME = "ip";
	public final static String HEADER_NAME = "header";
	public final static String MIME_NAME = "mime";
	public final static String LENGTH_NAME = "length";
	public final static String STATUS_NAME = "statusCode";
	public final static String DETECTED_NAME = "detectedMime";
	public final static String CONTENT_PATH_NAME = "contentPath";
	public final static String MIN_HASH_NAME = "minHash";
	public final static String DIGEST_NAME = "digest";
	public final static String OUTLINKS_NAME = "outlinks";
	public final static String INGESTION_ID_NAME = "ingestionId";

	public static final String NONE_REF = "NONE";

	/**
	 * Set only in initialize; the key methods and getContentAsInputStream dereference it, so they
	 * throw NullPointerException on a version that was never initialized.
	 */
	private Resource resource;

	@Override
	protected void initialize(Row<?> row, Version version) {
		super.initialize(row, version);
		this.resource = (Resource) row;
	}

	public String getKey() {
		return resource.getKey();
	}

	public byte[] getKeyRaw() {
		return resource.getKeyRaw();
	}

	public void setKey(String key){
		resource.setKey(key);
	}

	public byte[] getContent(int maxLength) {
		byte[] result = null;

		// The limit is clamped to the stored length; for example, asking for 1000 bytes of a
		// 300-byte resource yields 300.
		maxLength = (int)Math.min(maxLength, getLength());

		if(this.getContent() != null){
			// from byte[]
			if (maxLength==this.getLength())
				result = this.getContent();
			else {
				byte[] completeContent = this.getContent();
				result = new byte[maxLength];
				System.arraycopy(completeContent, 0, result, 0, maxLength);
			}
		} else {
			// from InputStream
			try {
				InputStream is = this.getContentAsInputStream();
				if (is == null) {
					return null;
				}
				// Reads in chunks of at most 512 KiB until maxLength bytes arrive or the stream
				// ends. For example, maxLength 1,200,000 is filled by reads of up to 524,288,
				// 524,288 and 151,424 bytes.
				result = new byte[maxLength];
				int read = 0;
				int totalRead = 0;

				// copy the expected maximum length of the stream into the byte array
				while ( (read = is.read(result,
						totalRead,
						Math.min(maxLength-totalRead, 1024*512))
						) > 0) {
					totalRead += read;
					if (totalRead==maxLength)
						break;
				}

				is.close();

				// A stream shorter than the requested length yields null rather than a partial
				// array, as does any IOException.
				if (totalRead != maxLength) {
					result = null;
				}
			} catch (IOException e) {
				result = null;
			}
		}

		return result;
	}

	public byte[] getContent(){
		return (byte[])getQualifierValue(CONTENT_CF, CONTENT_NAME);
	}

	public String getIP(){
		return (String)getQualifierValue(METADATA_CF, IP_NAME);
	}

	public String getIngestionId(){
		return (String)getQualifierValue(METADATA_CF, INGESTION_ID_NAME);
	}

	public String getHeader(){
		return (String)getQualifierValue(METADATA_CF, HEADER_NAME);
	}

	public long getLength(){
		Object o = getQualifierValue(METADATA_CF, LENGTH_NAME);
		// A missing length reads as 0, which makes getContent(int) clamp to an empty request.
		return (o != null ? (Long)o : 0);
	}

	public String getStatusCode(){
		return (String)getQualifierValue(METADATA_CF, STATUS_NAME);
	}

	public String getStatusDigest() {
		return (String) getQualifierValue(METADATA_CF, DIGEST_NAME);
	}

	public String getMime(){
		return (String)getQualifierValue(METADATA_CF, MIME_NAME);
	}

	public long getContentPointer() {
		// Unboxes directly, so a version without "resourcePointer" throws NullPointerException;
		// call it only when isContentDeduplicated() is true.
		return (Long) getQualifierValue(METADATA_CF, "resourcePointer");
	}

	public String getContentPath(){
		String contentPath = (String)getQualifierValue(METADATA_CF, CONTENT_PATH_NAME);
		if(contentPath == null){
			// An absent path defaults to the content family name, which isContentInHBase treats as
			// the marker for content held in HBase.
			return CONTENT_CF;
		}
		return contentPath;
	}

	public boolean isContentInHBase(){
		String contentPath = getContentPath();
		// Any path other than "content" is taken to be an HDFS location.
		if(contentPath != null && !contentPath.equals(CONTENT_CF)){
			return false;
		}
		return true;
	}

	public boolean isContentDeduplicated(){
		if(getQualifierValue(METADATA_CF, "resourcePointer") != null){
			return true;
		}
		return false;
	}

	/** Exposes the content as an inputstream; content stored on Hdfs is streamed instead of being loaded into memory. */
	public InputStream getContentAsInputStream() throws IOException{

		if(isContentInHBase()){
			byte[] content = getContent();	//Content might be null so we handle it specially.
			if(content != null){
				return new ByteArrayInputStream(content);
			}
			LOG.info("Resource has NULL hbase content");
			return null;
		}

		//Else get it from Hdfs as an InputStream.
		Configuration hConf = null;
		// Uses the owning collection's configuration when attached; otherwise a default
		// Configuration decides which filesystem is opened.
		if(this.resource.collection != null){
			hConf = this.resource.collection.getConfiguration();
		}else{
			hConf = new Configuration(); //giving it a try
		}
		String contentPath = getContentPath();
		FileSystem fs = FileSystem.get(hConf);
		// Uses a 512 KiB buffer, the same chunk size getContent(int) reads with; the caller must
		// close the returned stream.
		InputStream is = fs.open(new Path(contentPath), 1024*512);
		if(is == null){
			throw new IOException("File too large.");
		}
		return is;
	}

	public Float getMinHash(){
		Float minHash = (Float) getQualifierValue(METADATA_CF, MIN_HASH_NAME);
		// A missing minHash reads as 0.
		if(minHash == null){ //Checks for null value
			minHash = new Float(0);
		}
		return minHash;
	}

	public String getDetectedMime() {
		return (String) getQualifierValue(METADATA_CF,
				DETECTED_NAME);
	}

	public void setContent(byte[] content){
		setQualifierValue(CONTENT_CF, CONTENT_NAME, content);
	}

	public void setIP(String ip){
		setQualifierValue(METADATA_CF, IP_NAME, ip);
	}

	public void setIngestionId(String iid){
		setQualifierValue(METADATA_CF, INGESTION_ID_NAME, iid);
	}

	public void setHeader(String header){
		setQualifierValue(METADATA_CF, HEADER_NAME, header);
	}

	public void setLength(long length){
		setQualifierValue(METADATA_CF, LENGTH_NAME, length);
	}

	public void setStatusCode(String status){
		setQualifierValue(METADATA_CF, STATUS_NAME, status);
	}

	public void setDigest(String digest){
		setQualifierValue(METADATA_CF, DIGEST_NAME, digest);
	}

	public void setMime(String mime){
		setQualifierValue(METADATA_CF, MIME_NAME, mime);
	}

	public void setMinHash(float minHash){
		setQualifierValue(METADATA_CF, MIN_HASH_NAME, minHash);
	}

	public void setContentPath(String contentPath) {
		setQualifierValue(METADATA_CF, CONTENT_PATH_NAME, contentPath);
	}

	public void setDetectedMime(String mime) {
		setQualifierValue(METADATA_CF, DETECTED_NAME, mime);

	}

	public void setOutlinks(List<String> outlinks) {
		StringArrayWritable outlinksArray;
		// An empty list is stored as a StringArrayWritable built with the no-argument constructor;
		// a null list throws NullPointerException here.
		if (!outlinks.isEmpty()) {
			outlinksArray = new StringArrayWritable(outlinks.toArray(new String[0]));
		} else { // empty list
			outlinksArray = new StringArrayWritable();
		}
		setQualifierValue("webgraph", OUTLINKS_NAME, outlinksArray);
	}

	public List<String> getOutlinks() {
		StringArrayWritable strings = (StringArrayWritable) getQualifierValue("webgraph", OUTLINKS_NAME);
		if (strings == null) {
			return null;
		} else {
			// Arrays.asList returns a fixed-size list backed by the decoded array.
			return Arrays.asList(strings.toStrings());
		}
	}

	private static int parseStatusCode(String statusCodeExp) {
		// Null or unparseable input falls back to 200, because Integer.parseInt throws
		// NumberFormatException for both; "abc" therefore counts as 2xx.
		int sc = 200;
		try {
			sc = Integer.parseInt(statusCodeExp);
		} catch( NumberFormatException ex ) {};

		return sc;
	}

	public static boolean isQualifyingStatusCode(String statusCode) {
		int sc = parseStatusCode(statusCode);

		// Accepts 200 to 299 only; "204" gives true and "301" gives false.
		return sc >= 200 && sc < 300;
	}

	public static boolean isStatusCodeOfRedirection(String statusCode) {
		int sc = parseStatusCode(statusCode);

		// Accepts 300 to 399 only; "302" gives true, and an unparseable code, treated as 200,
		// gives false.
		return sc >= 300 && sc < 400;
	}


}
