/*
 * Pulls plain text and the title out of office documents with Tika's auto-detecting parser.
 * extract calls init on every run, but the detector, parser and parse context are built only the
 * first time and then shared by later calls. The resource's content is streamed through the parser
 * into a body handler that is capped in size. Replacement characters in the text and title are
 * turned into spaces. Any failure while parsing is logged with the resource key and rethrown as an
 * ExtractionException. getSupportedMimeTypes is static and lists the base MIME types of the three
 * Tika office parsers.
 */
package net.alribex.extraction.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.microsoft.OfficeParser;
import org.apache.tika.parser.microsoft.ooxml.OOXMLParser;
import org.apache.tika.parser.odf.OpenDocumentParser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

public class OfficeDocumentTextExtractor extends Extractor {

  public static final Log LOG = LogFactory
      .getLog(OfficeDocumentTextExtractor.class);

  private boolean initialized = false;

  private ParseContext context;

  private DefaultDetector detector;

  private Parser parser;

  public OfficeDocumentTextExtractor(String name, Configuration config) {
    super(name, config);
  }

  public void init() {
    if (initialized) {
      return;
    }
    this.context = new ParseContext();
    this.detector = new DefaultDetector();
    this.parser = new AutoDetectParser(detector);
    // Putting the parser in the context lets Tika parse embedded documents with the same
    // auto-detecting parser.
    this.context.set(Parser.class, this.parser);
    initialized = true;
  }

  @Override
  public ExtractionResult extract(ResourceVersion resource)
      throws ExtractionException {
    this.init();
    ExtractionResult result = new ExtractionResult(this.getOutputSchema());
    // The empty textEncoding is added before parsing, so the early return for null text still
    // carries it.
    result.addFeature(new Feature("textEncoding", ""));

    // Past 5 * 1024 * 1024 characters the handler stops the parse with a SAXException, which the
    // catch below turns into an ExtractionException.
    BodyContentHandler handler = new BodyContentHandler(5 * 1024 * 1024);
    Metadata metadata = new Metadata();
    InputStream is = null;

    try {
      is = resource.getContentAsInputStream();
      parser.parse(is, handler, metadata, this.context);
      is.close();
    } catch (SAXException e) {
      LOG.error("Exception in office parser for: " + resource.getKey());
      throw new ExtractionException(e);
    } catch (TikaException e) {
      LOG.error("Exception in office parser for: " + resource.getKey());
      throw new ExtractionException(e);
    } catch (IOException e) {
      LOG.error("Exception in office parser for: " + resource.getKey());
      throw new ExtractionException(e);
    } catch (Exception e) {
      LOG.error("Exception in office parser for: " + resource.getKey());
      throw new ExtractionException(e);
    }

    String text = handler.toString();
    System.out.println("text=" + text);
    String title = metadata.get("title");

    if (text == null) {
      // extracted text is null
      // no data to process
      return result;
    }

    text = this.cleanString(text);

    // A document with no title metadata gets an empty title rather than a missing feature.
    if (title == null) {
      title = "";
    } else {
      title = this.cleanString(title);
    }

    result.addFeature(new Feature("textContent", text.toString()));
    result.addFeature(new Feature("textTitle", title));
    return result;
  }

  // replace U+FFFD replacement characters with spaces
  private String cleanString(String original) {
    LOG.info("original= " + original);
    char[] originalChars = original.toCharArray();
    // Works on a char array and builds one new String, instead of making a new string for each
    // replacement.
    for (int i = 0; i < originalChars.length; i++) {
      if (originalChars[i] == '\ufffd') {
        originalChars[i] = ' ';
      }
    }
    return new String(originalChars);
  }

  /*
   * Return supported mime types
   */
  public static String[] getSupportedMimeTypes() {
    // The set merges media types that more than one parser reports, so each appears only once in
    // the result.
    Set<MediaType> types = new HashSet<MediaType>();
    ParseContext context = new ParseContext();

    types.addAll(new OfficeParser().getSupportedTypes(context));
    types.addAll(new OOXMLParser().getSupportedTypes(context));
    types.addAll(new OpenDocumentParser().getSupportedTypes(context));

    String[] mimes = new String[types.size()];
    int i = 0;
    
    for (MediaType type : types) {
      // getBaseType drops parameters such as a charset, leaving only type/subtype.
      mimes[i++] = type.getBaseType().toString();
    }
    return mimes;
  }

  @Override
  protected void createOutputSchema() {
    this.addFeatureToOutputSchema("textContent", String.class.getName());
    this.addFeatureToOutputSchema("textTitle", String.class.getName());
    this.addFeatureToOutputSchema("textEncoding",
        String.class.getName());
  }

}
