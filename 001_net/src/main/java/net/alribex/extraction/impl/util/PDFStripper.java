package net.alribex.extraction.impl.util;

import java.io.IOException;
import java.io.Writer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

/**
 * PDFBox text stripper that also keeps every text it writes in a buffer, read back with
 * getBufferText(); pages are separated by an empty line when asked for.
 */
public class PDFStripper extends PDFTextStripper {

	/**
	 * This buffer is never cleared, so the text of every document stripped with this instance is
	 * appended in turn.
	 */
	private final StringBuilder buffer = new StringBuilder();

	public PDFStripper(boolean separatePages) throws IOException {
		super();
		if (separatePages) {
			// Two line separators at each page end leave one empty line between pages.
			setPageEnd(getLineSeparator() + getLineSeparator());
		}
	}

	@Override
	public void writeText(PDDocument doc, final Writer output) throws IOException {
		// Every chunk goes both to the buffer and to the caller's writer. Flush and close only
		// reach the caller's writer.
		super.writeText(doc, new Writer() {
			@Override
			public void write(char[] cbuf, int off, int len) throws IOException {
				buffer.append(cbuf, off, len);
				output.write(cbuf, off, len);
			}

			@Override
			public void flush() throws IOException {
				output.flush();
			}

			@Override
			public void close() throws IOException {
				output.close();
			}
		});
	}

	/**
	 * Text of all documents stripped so far, empty before the first.
	 */
	public String getBufferText() {
		return buffer.toString();
	}
}
