/*
 * Supplies plain text and language to the n-gram mapper for documents that arrive as maps of
 * Writable fields. Text comes from the "rawContent" field when it holds Text, by running a
 * text-extraction visitor over its bytes decoded as UTF-8. Otherwise it comes from the
 * "textContent" field. Subclasses still supply makeKey.
 */
package net.alribex.ngram.mapred;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import net.alribex.extraction.util.DocumentUtil;
import net.alribex.extraction.util.document.TextContentExtractionVisitor;
import net.alribex.extractor.ExtractionException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

public abstract class AbstractESSuffixMapper<S extends Suffix>
		extends
		AbstractSuffixMapper<Text, Map<Writable, Writable>, S> {

	/**
	 * Fetched lazily on the first document with raw content, so tasks whose documents carry only
	 * textContent never obtain it.
	 */
	private DocumentUtil docUtil = null;

	private final static Writable RAW_HTML_KEY = new Text("rawContent");
	private final static Writable TEXT_CONTENT_KEY = new Text("textContent");
	private final static Writable LANGUAGE = new Text("language");

	@Override
	protected String fetchPlainText(Text key, Map<Writable, Writable> doc) {
		Object rawContent = doc.get(RAW_HTML_KEY);
		if (rawContent instanceof Text) {
			if (docUtil == null)
				docUtil = DocumentUtil.getInstance();
			TextContentExtractionVisitor visitor = new TextContentExtractionVisitor();
			InputStream in = new ByteArrayInputStream(
					((Text) rawContent).getBytes(), 0, ((Text) rawContent).getLength());
			try {
				docUtil.runNodeVisitors(in, "UTF-8", visitor);
			} catch (ExtractionException ex) {
				log.error("Failed to extract plain text. Key: "
						+ key.toString(), ex);
				// A null result makes map skip the document, so it adds nothing to the
				// per-language totals.
				return null;
			}
			return visitor.getText();
		}
		Object textContent = doc.get(TEXT_CONTENT_KEY);
		return textContent instanceof Text ? textContent.toString()
				: null;
	}

	@Override
	protected String fetchLanguage(Text key, Map<Writable, Writable> value) {
		Object language = value.get(LANGUAGE);
		// A missing or non-Text field groups the document under "unknown".
		return language instanceof Text ? ((Text) language).toString()
				: "unknown";
	}

}
