/*
 * Maps one crawled web resource onto an HBase row whose key is the host-reversed URL and whose
 * timestamped versions hold one capture each. The row is filled from a WARC record (response,
 * metadata or link), from an ARC record, or by fetching a URL directly. Each path finds or creates
 * the ResourceVersion for the record's timestamp and writes qualifiers that follow the schema from
 * createSchema. HTTP payloads pass through parseHTTPHeader and are then read through a SHA-1
 * digest stream; bodies of 9 MiB or more are either skipped or copied to the too-large directory
 * in HDFS. Per-thread digest and date-format instances are shared by all resources on a thread.
 */
package net.alribex.hbase;

import com.google.common.io.LimitInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.alribex.hbase.impl.StringArrayWritable;
import net.alribex.mapred.reader.WarcRecord;
import net.alribex.utils.HdfsFile;
import net.alribex.utils.HostNameReverser;
import net.alribex.utils.HttpHeaderParser;

import org.apache.commons.codec.binary.Hex;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.filter.Filter;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class describing a resource
 * 
 */
public class Resource extends Row<String> {

  /** logger */
  private static final Logger LOG = LoggerFactory.getLogger(Resource.class);

  // Column families

  public final static String CONTENT_CF = "content";
  public final static String METADATA_CF = "meta";
  public final static String WEBGRAPH_CF = "webgraph";

  // Column names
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
  public final static String ARCHIVE_NAME = "archiveName";
  public final static String LANGUAGE = "language";
  public final static String CRAWL_ID = "crawlId";
  public final static String ORIGINATOR = "originator";
  public final static String NORMALIZED_URL = "url";
  public final static String URLSTORE_ID = "urlstore_id";
  public final static String HTTP_HEADER = "httpHeader";
  public final static String RESOURCE_POINTER = "resourcePointer";
  public final static String ARCHIVE_OFFSET = "archiveOffset";
  public final static String ARCHIVE_LENGTH = "archiveLength";
  public final static String ARCHIVE_PATH = "archivePath";
  public final static String INGESTION_ID = "ingestionId";
  public final static String REAL_ORIGINATOR = "real_originator";
  public final static String BATCH_ID = "batchId";
  /**
   * Not a column name: setFromWarcRecord writes this as the IP of every WARC-derived version,
   * because no IP is taken from the WARC record.
   */
  public final static String NONE_REF = "NONE";
  public final static String FINGERPRINT = "fingerprint";
  public final static String NR_HOPS = "nrHops";

  public Resource(Result row) throws Exception {
    super(row);
  }

  public Resource() {
    super();
  }

  /**
   * Starts empty and then wraps the given Put, so a resource can be rebuilt from a mutation built
   * elsewhere.
   */
  public Resource(Put put) {
    super();
    wrapPut(put);
  }

  @Override
  protected RowSchema createSchema() {
    // Binds each qualifier to its column family and value type; the raw content goes in the
    // content family, outlinks in webgraph, and everything else in meta.
    RowSchema schema = new RowSchema();
    schema.addQualifier(CONTENT_NAME, CONTENT_CF, byte[].class);
    schema.addQualifier(IP_NAME, METADATA_CF, String.class);
    schema.addQualifier(HEADER_NAME, METADATA_CF, String.class);

    schema.addQualifier(LENGTH_NAME, METADATA_CF, Long.class);
    schema.addQualifier(STATUS_NAME, METADATA_CF, String.class);

    schema.addQualifier(DIGEST_NAME, METADATA_CF, String.class);

    schema.addQualifier(MIME_NAME, METADATA_CF, String.class);
    schema.addQualifier(DETECTED_NAME, METADATA_CF, String.class);
    schema.addQualifier(CONTENT_PATH_NAME, METADATA_CF, String.class);
    schema.addQualifier(MIN_HASH_NAME, METADATA_CF, Float.class);

    schema.addQualifier(ARCHIVE_OFFSET, METADATA_CF, Long.class);
    schema.addQualifier(ARCHIVE_NAME, METADATA_CF, String.class);
    schema.addQualifier(ARCHIVE_LENGTH, METADATA_CF, Long.class);
    schema.addQualifier(ARCHIVE_PATH, METADATA_CF, String.class);

    schema.addQualifier(LANGUAGE, METADATA_CF, String.class);
    schema.addQualifier(CRAWL_ID, METADATA_CF, String.class);

    schema.addQualifier(ORIGINATOR, METADATA_CF, String.class);
    schema.addQualifier(REAL_ORIGINATOR, METADATA_CF, String.class);

    schema.addQualifier(NORMALIZED_URL, METADATA_CF, String.class);
    schema.addQualifier(URLSTORE_ID, METADATA_CF, String.class);

    schema.addQualifier(HTTP_HEADER, METADATA_CF, byte[].class);

    schema.addQualifier(NR_HOPS, METADATA_CF, Integer.class);

    schema.addQualifier(BATCH_ID, METADATA_CF, String.class);

    schema.addQualifier(INGESTION_ID, METADATA_CF, String.class);

    // For the JSON object outlink format this list alternates URL and anchor text, so its length
    // is twice the number of links.
    schema.addQualifier(OUTLINKS_NAME, WEBGRAPH_CF,
        StringArrayWritable.class);

    schema.addQualifier(RESOURCE_POINTER, METADATA_CF, Long.class);

    schema.addQualifier(FINGERPRINT, METADATA_CF, String.class);

    return schema;
  }

  @Override
  protected Class<? extends RowVersion> getRowVersionClass() {
    // Tells Row which version type to build; the casts of getRowVersion results to ResourceVersion
    // below depend on this.
    return ResourceVersion.class;
  }

  @Override
  public String getKey() {
    // The stored key is the form that setKey produced with HostNameReverser; it is passed through
    // reverseKey again before being returned.
    String key = super.getKey();
    return Resource.reverseKey(key);
  }

  @Override
  public void setKey(String key) {
    try {
      // If HostNameReverser rejects the key as a malformed URL, the key is stored unchanged.
      key = HostNameReverser.reverse(key);
    } catch (MalformedURLException ex) {
      // TODO Check what to do ??
    }
    super.setKey(key);
  }

  /**
   * Static form of the same reversal; a malformed URL is returned as given instead of raising an
   * error.
   */
  static public String reverseKey(String key) {
    String reversedKey = key;
    try {
      reversedKey = HostNameReverser.reverse(key);
    } catch (MalformedURLException ex) {
      // TODO Check what to do ??
    }
    return reversedKey;
  }

  @SuppressWarnings("deprecation")
  private void setWarcAuxiliaryMetadata(ResourceVersion resVersion,
    WarcRecord record) throws IOException {
    try {
      // Parses the record body as JSON; a parse failure is an IOException and sends control to the
      // plain-text outlink fallback below.
      ObjectMapper m = new ObjectMapper();
      JsonNode rootNode = m.readValue(record.getContent(), JsonNode.class);
      Iterator<JsonNode> elements = rootNode.path("outlinks").getElements();
      List<String> outlinkStrings = new ArrayList<String>();
      // The first outlink element decides the format for the whole array: an object means {url,
      // anchor_text} entries (1), and anything else means bare URL strings (0).
      int format = -1; // undefined
      while (elements.hasNext()) {
        JsonNode curr = elements.next();
        if (format == -1) {
          if (curr.isObject()) { // outlinks in body web graph2 format
            format = 1;
          } else { // outlinks in header web graph 1 format
            format = 0;
          }
        }
        if (format == 0) {
          String strValue = curr.getValueAsText();
          if (strValue != null) {
            outlinkStrings.add(strValue);
          }
        } else {
          String outlink = curr.path("url").getValueAsText();
          String anchor = curr.path("anchor_text").getValueAsText();
          if (anchor == null) {
            anchor = "";
          }
          outlinkStrings.add(outlink);
          outlinkStrings.add(anchor);
        }
      }
      resVersion.setOutlinks(outlinkStrings);
      // Language
      JsonNode languageNode = rootNode.path("language");
      // Each optional field is copied only when the key is present; path() returns a missing node
      // rather than null for absent keys, so no null check is needed.
      if (!languageNode.isMissingNode()) {
        resVersion.setQualifierValue(
            METADATA_CF, LANGUAGE, languageNode.getValueAsText());
      }
      // Crawlid
      JsonNode crawlIdNode = rootNode.path("crawl_id");
      if (!crawlIdNode.isMissingNode()) {
        resVersion.setQualifierValue(
            METADATA_CF, CRAWL_ID, crawlIdNode.getValueAsText());
      }
      // Originator
      JsonNode parentNode = rootNode.path("parent_url");
      if (!parentNode.isMissingNode()) {
        resVersion.setQualifierValue(
            METADATA_CF, ORIGINATOR, parentNode.getValueAsText());
      }
      JsonNode originatorNode = rootNode.path("originator_url");
      if (!originatorNode.isMissingNode()) {
        resVersion.setQualifierValue(
            METADATA_CF, REAL_ORIGINATOR, originatorNode.getValueAsText());
      }
      // Batch id
      JsonNode batchNode = rootNode.path("batch_id");
      if (!batchNode.isMissingNode()) {
        resVersion.setQualifierValue(
            METADATA_CF, BATCH_ID, batchNode.getValueAsText());
      }

      // Normalized url
      JsonNode normalizedNode = rootNode.path("normalized_url");
      if (!normalizedNode.isMissingNode()) {
        resVersion.setQualifierValue(METADATA_CF, NORMALIZED_URL,
            normalizedNode.getValueAsText());
      }
      // URL Store ID
      JsonNode urlstoreidNode = rootNode.path("urlstore_id");
      if (!urlstoreidNode.isMissingNode()) {
        resVersion.setQualifierValue(METADATA_CF, URLSTORE_ID,
            urlstoreidNode.getValueAsText());
      }
      // Number of hops
      JsonNode nrHopsNode = rootNode.path("nr_hops");
      JsonNode nrHops2Node = rootNode.path("nr_hops_from_seeds");
      // nr_hops takes precedence; nr_hops_from_seeds is used only when nr_hops is absent.
      if (!nrHopsNode.isMissingNode()) {
        resVersion.setQualifierValue(METADATA_CF, NR_HOPS,nrHopsNode.getValueAsInt());
      }else if(!nrHops2Node.isMissingNode()){
        resVersion.setQualifierValue(METADATA_CF, NR_HOPS,nrHops2Node.getValueAsInt());
      }
      // Fingerprint
      JsonNode fingNode = rootNode.path("fingerprint");
      if (!fingNode.isMissingNode()) {
        resVersion.setQualifierValue(METADATA_CF, FINGERPRINT,fingNode.getValueAsText());
      }
    } catch (IOException ex) {
      // not JSON: process the metadata records that hold
      // outlinks in text format.
      try {
        // Non-JSON metadata records are scanned for "outlink:" lines instead, and only outlinks
        // are stored in that case.
        List<String> outlinks = processOutlinksFromTextMetaTypeRecord(record.
          getContentUTF8());
        resVersion.setOutlinks(outlinks);
      } catch (Exception parseEx) {
        // Any failure in the text fallback is reported as a single IOException for the record.
        throw new IOException(
            "Malformed JSON document or not readable data in WARC metadata record.");
      }
    }
  }

  private List<String> processOutlinksFromTextMetaTypeRecord(String content) {
    List<String> ret = new ArrayList<String>();
    String[] lines = content.split("\n");
    for (String line : lines) {
      if (line.startsWith("outlink:")) {
        String[] split = line.split(" ");
        try {
          // A line with no second token, such as "outlink:", throws an index exception here and is
          // dropped.
          ret.add(split[1]);
        } catch (Exception ex) {
          // do nothing, just avoid to add this line to the result list
        }

      }
    }
    return ret;
  }

  /**
   * Reads the HTTP header of the large document the WARC link record points
   * to, then either skips its content or flushes it to the too-large dir.
   * @param resVersion
   * @param ignoreTooLargeFile
   * @param record
   * @param conf
   * @throws IOException 
   */
  private void handleWarcLinkContainingHeader(ResourceVersion resVersion,
    boolean ignoreTooLargeFile, WarcRecord record, Configuration conf) throws
    IOException {
    // WARC relational type records points to large documents
    FileSystem fs = FileSystem.get(conf);
    Path tooLargeDir = Collection.getTooLargeDir(conf);
    // The link record's body is the relative name of the file holding the large document.
    String tooLargeFileName = record.getContentUTF8().trim();
    // resolveUnder throws before any file is opened if the name is absolute, has a scheme or
    // authority, or contains "..".
    Path newFilePath = resolveUnder(tooLargeDir, tooLargeFileName);
    HdfsFile originalFile = null;
    // the linked file is read from the current input path of the job
    Path originalFilePath = resolveUnder(new Path(conf.get("mapred.current.path")),
      tooLargeFileName);
    originalFile = new HdfsFile(fs, originalFilePath);
    System.out.println();
    FSDataInputStream inputStream = originalFile.getInputStream();
    // Reads the HTTP header from the start of the linked file, which leaves the stream positioned
    // at the body.
    parseHTTPHeader(resVersion, inputStream);

    long totalRead = 0l;

    if (ignoreTooLargeFile) {
      // Consumes as many bytes as the version's current length and fails if the file holds fewer.
      totalRead = skipLargeContent(inputStream, resVersion.getLength());
      System.out.println("Large content read from file: " + originalFile.
        getPath().toString() + ", " + totalRead);
    } else {
      HdfsFile file = new HdfsFile(fs, newFilePath, true, false);
      System.out.println("Flushing large content to file: " + newFilePath);
      // Copies the rest of the linked file into the too-large directory under the same relative
      // name and returns the number of bytes copied.
      totalRead = file.create(inputStream);
      System.out.println("Large content flushed to file: " + file.getPath().
        toString() + ", " + totalRead);
      resVersion.setContentPath(file.
        getPath().toString());
    }
    // The content path is set to the too-large location only when the content was written there.
    if (!ignoreTooLargeFile) {
      resVersion.setContentPath(newFilePath.toString());
    }
    // The stored length becomes the byte count actually consumed or copied in the branch above.
    resVersion.setLength(totalRead);

    inputStream.close();
  }

  /**
   * Resolves a relative file name below the given directory, rejecting names
   * that are absolute, carry a scheme or authority, or climb with "..".
   */
  private static Path resolveUnder(Path dir, String name) throws IOException {
    Path child = new Path(name);
    if (child.isAbsolute() || child.toUri().getScheme() != null
        || child.toUri().getAuthority() != null) {
      throw new IOException("Invalid file name in WARC link record: " + name);
    }
    // Checks every path segment, so a ".." anywhere, as in "a/../../x", is rejected.
    for (String part : child.toUri().getPath().split("/")) {
      if ("..".equals(part)) {
        throw new IOException("Invalid file name in WARC link record: " + name);
      }
    }
    return new Path(dir, child);
  }

  /**
   * Extract resource data from WARC record
   * 
   * @param archiveName the name of the archive this record originates from
   * @param record the WARC record
   * @param conf configuration
   * @throws IOException
   */
  public void setFromWarcRecord(String archiveName, WarcRecord record,
    Configuration conf) throws IOException {
    // A record without a target URI cannot form a row key, so it fails with an unchecked exception
    // rather than an IOException.
    if (record.getTargetURI() == null) {
      throw new RuntimeException(
          "Can't create resource from record without URL");
    }
    setKey(record.getTargetURI());

    long ts = record.getWarcTimestamp();
    // Records that share a URL and WARC timestamp, such as a response and its metadata record, are
    // merged into one version.
    if (!this.existsRowVersion(ts)) {
      this.createRowVersion(ts);
    }
    ResourceVersion resVersion = (ResourceVersion) this.getRowVersion(ts);

    resVersion.setQualifierValue(METADATA_CF, ARCHIVE_NAME, archiveName);

    // Read here only for link records; setFromHttpResponse reads the same flag itself for response
    // records.
    boolean ignoreTooLargeFile = conf.getBoolean(Collection.TOO_LARGE_IGNORE_REF,
      false);

    resVersion.setIP(NONE_REF);
    setIngestionId(resVersion, conf);

    // Record types other than response, metadata and link leave only the archive name, IP and
    // ingestion id in the version.
    if (record.getWarcRecordType().equals("response")) {
      setFromHttpResponse(resVersion, record.getContent(), record.
        getContentLength(), conf);
    } else if (record.getWarcRecordType().equals("metadata")) {
      setWarcAuxiliaryMetadata(resVersion, record);
    } else if (record.getWarcRecordType().equals("link")) {
      // WARC relational type records points to large documents
      handleWarcLinkContainingHeader(resVersion, ignoreTooLargeFile, record, conf);
    }
  }

  private int parseHTTPHeader(ResourceVersion resourceVersion,
    InputStream inputStream) throws IOException {
    // Returns the position where the body starts, which callers use as the header's size when they
    // derive the content length.
    HttpHeaderParser util = new HttpHeaderParser(inputStream);
    util.parse();
    int contentStartPosition = 0;
    if (util != null) {
      resourceVersion.setRawQualifierValue(
          METADATA_CF, HTTP_HEADER, util.getRawHeader());

      // The status code is stored as a decimal string, e.g. 404 becomes "404"; it is left unset
      // when no status line was parsed.
      if (util.getHttpStatus() != null) {
        resourceVersion.setStatusCode(Integer.toString(util.getHttpStatus().
          getStatusCode()));
      }
      String mime = util.getHttpContentType();
      if (mime != null) {
        resourceVersion.setMime(util.getHttpContentType());
      } else {
        LOG.debug("Error parsing HTTP header - MIME is null");
      }

      contentStartPosition = util.getContentStartPosition();
    }
    return contentStartPosition;
  }

  /**
   * Each read is capped at the bytes still due, so no read goes past size; e.g. size 1,200,000
   * reads 524,288, 524,288 and then 151,424 bytes.
   */
  private long skipLargeContent(InputStream data, long size) throws IOException {
    long totalRead = 0;
    int read = -1;
    byte[] buffer = new byte[512 * 1024]; // buffer of 512K
    while ((read = data.read(buffer, 0, (int) Math.min(buffer.length, size
        - totalRead))) != -1) {
      totalRead += read;
      if (totalRead == size) {
        break;
      }
    }
    // A stream that ends early raises a RuntimeException, not an IOException.
    if (totalRead < size) {
      throw new RuntimeException("Stream ended before content could be read, "
          + "size was " + size + " read " + totalRead);
    }
    return totalRead;
  }

  /**
   * Digest function used to compute content's fingerprint
   */
  private final static ThreadLocal<MessageDigest> DIGEST_FUNCTION = new ThreadLocal<MessageDigest>() {
    // Kept per thread because a MessageDigest holds running state; setFromHttpResponse calls
    // digest(), which also resets it for the next record on that thread.
    @Override
    protected MessageDigest initialValue() {
      MessageDigest tmp = null;
      try {
        tmp = MessageDigest.getInstance("SHA1");
      } catch (NoSuchAlgorithmException e) {
        tmp = null;
      }
      return tmp;
    };
  };

  /**
   * Create a resource from the data in an ARC file
   * 
   * @param archiveName the name of the archive this record originates from
   * @param archivePath the path of the archive this record originates from
   * @param conf configuration
   * @param offset the resource's offset in the ARC file
   * @param header the ARC line
   * @param inputStream the stream to read the data from ARC
   * @throws IOException
   */
  public void setFromArcRecord(String archiveName, String archivePath,
    Configuration conf, long offset, String header, InputStream inputStream) throws
    IOException {
    // url is the first element in the header line
    // trim at beginning and end

    String[] headers = header.trim().split("\\s+");
    // If fewer than five fields result, the line is split again on single whitespace characters,
    // so that runs of spaces produce empty fields.
    if (headers.length < 5) {
      LOG.warn("Missing segments in ARC header, trying to recover: " + header.
        trim());
      headers = header.trim().split("\\s");
    }

    // ARC header line: URL, IP address, archive date, content type, length
    String urlStr = null;
    String ip = null;
    long creationDate = 0l;
    String mimeType = null;
    long responseLength = 0l;
    // More than five fields means the URL contains spaces, so the last four fields are taken as
    // IP, date, MIME type and length and the rest are joined into the URL.
    if (headers.length > 5) {
      LOG.warn("url contains whitespaces: " + header);
      int lastIndex = headers.length - 1;
      urlStr = "";
      for (int i = 0; i < lastIndex - 3; i++) {
        urlStr += headers[i] + " ";
      }
      urlStr = urlStr.trim();
      ip = headers[lastIndex - 3];
      try {
        creationDate = parseCreationDate(headers[lastIndex - 2]);
      } catch (NullPointerException ex) {
        LOG.error("Malformed header: \n" + header);
        throw new IOException("Malformed header: \n" + header);
      }
      mimeType = headers[lastIndex - 1];
      responseLength = Long.parseLong(headers[lastIndex]);
      //TODO delete in the future
      LOG.info("urlStr: " + urlStr);
      LOG.info("ip: " + ip);
      LOG.info("creationDate: " + creationDate);
      LOG.info("mimeType: " + mimeType);
      LOG.info("responseLength: " + responseLength);

      //END TODO
    } else {
      // With exactly five fields they are read by position; a date that fails to parse surfaces as
      // a NullPointerException and is rethrown as an IOException.
      urlStr = headers[0];
      ip = headers[1];
      creationDate = 0l;
      try {
        creationDate = parseCreationDate(headers[2]);
      } catch (NullPointerException ex) {
        LOG.error("Malformed header: \n" + header);
        throw new IOException("Malformed header: \n" + header);
      }
      mimeType = headers[3];
      responseLength = Long.parseLong(headers[4]);
    }

    // Caps reading at the record's declared length, so parsing this record cannot run into the
    // next record of the ARC stream.
    InputStream is = new LimitInputStream(inputStream, responseLength);

    // set key as url for now
    this.setKey(urlStr);

    // The version is keyed by the ARC archive date, so a capture of the same URL at the same
    // second reuses one version.
    if (!this.existsRowVersion(creationDate)) {
      this.createRowVersion(creationDate);
    }
    ResourceVersion resVersion = (ResourceVersion) this.getRowVersion(
        creationDate);

    resVersion.setMime(mimeType);

    resVersion.setIP(ip);

    resVersion.setHeader(header);

    // Archive name, path and offset together record where in the ARC file this record starts.
    resVersion.setQualifierValue(METADATA_CF, ARCHIVE_NAME, archiveName);

    resVersion.setQualifierValue(METADATA_CF, ARCHIVE_PATH, archivePath);

    resVersion.setQualifierValue(METADATA_CF, ARCHIVE_OFFSET, offset);

    setIngestionId(resVersion, conf);
    // The whole response length, header included, is passed on; setFromHttpResponse subtracts the
    // header size itself.
    setFromHttpResponse(resVersion, is, responseLength, conf);

  }

  private void setIngestionId(ResourceVersion resVersion,
    Configuration config) {
    String ingestionName = ResourceColl.getIngestionNameFromConfiguration(config);
    resVersion.setQualifierValue(METADATA_CF, INGESTION_ID, ingestionName);
  }

  private void setFromHttpResponse(ResourceVersion resVersion,
    InputStream is, long responseLength, Configuration conf) throws IOException {

    // getKey returns the key after reversal, so the scheme prefix test below applies to that form.
    String url = this.getKey();

    // dns: and filedesc: records have no HTTP header; an empty header is stored and the body is
    // taken to start at offset 0.
    long contentOffset;
    // skip http header
    if (!url.startsWith("dns:") && !url.startsWith("filedesc:")) {
      contentOffset = parseHTTPHeader(resVersion, is);
    } else {
      contentOffset = 0l;
      resVersion.setRawQualifierValue(
          METADATA_CF, HTTP_HEADER, new byte[0]);
    }

    // Example: a 1000-byte response whose header ends at position 250 stores a content length of
    // 750.
    long contentLength = responseLength - contentOffset;
    resVersion.setLength(contentLength);


    // compute hash
    MessageDigest digest = DIGEST_FUNCTION.get();

    is = new DigestInputStream(is, digest);

    // The limit is 9 MiB (9 * 1024 * 1024); every branch reads the body through the digest stream,
    // so the SHA-1 covers exactly the body bytes after the header.
    if (contentLength < 9437184) {
      byte[] content = new byte[(int) contentLength];
      int totalRead = 0;
      int read = 0;
      // A read may return fewer bytes than requested, so the loop continues until the array is
      // full and fails if the stream ends first.
      while (totalRead < content.length) {
        read = is.read(content, totalRead, content.length - totalRead);
        if (read == -1) {
          // stream ended before countent length
          throw new IOException("Could not read enough bytes");
        } else {
          totalRead += read;
        }
      }

      resVersion.setContent(content);
    } else {
      // too big document: skip it or flush it to the too-large dir
      boolean ignoreTooLarge = conf.getBoolean(Collection.TOO_LARGE_IGNORE_REF,
        false);
      // When the flag is set, the body is only read through, which still feeds the digest, and no
      // content or content path is stored.
      if (ignoreTooLarge) {
        skipLargeContent(is, contentLength);
      } else {
        FileSystem fs = FileSystem.get(conf);
        Path tooLargeDir = Collection.getTooLargeDir(conf);
        // The file name comes from the version itself, and the file is created directly under the
        // too-large directory.
        String fileName = resVersion.getNameForLargeContent();
        Path newFile = new Path(tooLargeDir, fileName);
        HdfsFile file = new HdfsFile(fs, newFile, true, false);
        long totalRead = file.create(is);
        System.out.println("Large content flushed to file: " + file.getPath().
          toString() + ", " + totalRead);
        resVersion.setContentPath(file.
          getPath().toString());
      }
    }
    // digest() completes the hash and resets the per-thread instance; the result is stored as
    // lowercase hex, 40 characters for SHA-1.
    byte[] hash = digest.digest();

    resVersion.setDigest(new String(Hex.encodeHex(hash)));

  }

  /**
   * Common methods to filter resources
   * 
   * @param filter
   * @return
   */
  public boolean passFilter(Filter filter) throws IOException {
    // The filter is reset so state from an earlier row does not affect this evaluation.
    filter.reset();
    Put put = this.createPut();
    byte[] rawKey = getKeyRaw();
    // A rejected row key ends the check before any cell is examined.
    if (filter.filterRowKey(rawKey, 0, rawKey.length)) {
      return false;
    }
    // Feeds every cell of the row as a Put to the filter so that filterRow can decide on the whole
    // row.
    for (List<KeyValue> kvs : put.getFamilyMap().values()) {
      for (KeyValue kv : kvs) {
        filter.filterKeyValue(kv);
      }
    }
    if (filter.filterRow()) {
      return false;
    }
    return !filter.filterRow();
  }

  /**
   * Returns true only for codes 200 to 299; e.g. "204" is true and "404" is false, while a null or
   * non-numeric value counts as 200 and is accepted.
   */
  public static boolean isQualifyingStatusCode(String statusCode) {
    int sc = 200;
    try {
      sc = Integer.parseInt(statusCode);
    } catch (NumberFormatException ex) {
      // ignore - sc will be 200
    }

    if ((sc < 200) || (sc >= 300)) {
      return false;
    }
    return true;
  }

  public ResourceVersion setFromUrl(URL url) throws IOException {
    // readLine removes line terminators, so the stored content is the body's lines joined with no
    // separators.
    URLConnection urlConn = url.openConnection();
    InputStreamReader inStream = new InputStreamReader(
        urlConn.getInputStream(),
        "UTF-8");
    BufferedReader reader = new BufferedReader(inStream);
    StringBuilder resourceAsString = new StringBuilder();

    String inputLine;
    while ((inputLine = reader.readLine()) != null) {
      resourceAsString.append(inputLine);
    }

    reader.close();

    // The key is set only after the body has been read, and the new version is timestamped with
    // the current clock time.
    this.setKey(url.toString());
    long timestamp = System.currentTimeMillis();
    ResourceVersion rowVersion = createRowVersion(timestamp);
    // getBytes() without a charset encodes with the platform default, even though the body was
    // decoded as UTF-8.
    rowVersion.setQualifierValue(
        CONTENT_CF, CONTENT_NAME, resourceAsString.toString().getBytes());
    return rowVersion;
  }

  private final static ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected SimpleDateFormat initialValue() {
      // Per-thread instance because SimpleDateFormat keeps mutable parse state; the pattern
      // matches 14-digit ARC timestamps such as 20100101120000.
      return new SimpleDateFormat("yyyyMMddHHmmss");
    }
  };

  private final static ThreadLocal<SimpleDateFormat> DATE_FORMAT_WOSECS = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat("yyyyMMddHHmm");
    }
  };

  /**
   * Returns epoch milliseconds, interpreting the timestamp in the JVM's default time zone.
   */
  public final static long parseCreationDate(String creationDate) {
    Date date = null;
    // A 12-character value such as 201001011230 has no seconds and is parsed with the minute
    // pattern; any other length uses the 14-digit pattern.
    try {
      // hack around the non-second date format in (some) ARC header lines
      if (creationDate.length() == 12) {
        LOG.info("Creation date shorter than normal: " + creationDate);
        date = DATE_FORMAT_WOSECS.get().parse(creationDate);
      } else {
        date = DATE_FORMAT.get().parse(creationDate);
      }
    } catch (ParseException ex) {
      LOG.error("Could not parse creation date: " + creationDate, ex);
    }

    // If parsing failed, date is still null here, and the resulting NullPointerException is what
    // setFromArcRecord catches and reports as a malformed header.
    return date.getTime();
  }

}
