package org.deri.any23.writer;

import java.io.OutputStream;

import org.apache.any23.writer.TripleHandlerException;
import org.openrdf.model.URI;

/**
 * Stand-in, not the library: part of a thin org.deri.any23 facade (the pre-Apache Any23, which no
 * package registry serves) that hands on to Apache Any23 0.9.0. Only the calls the platform makes.
 */
public class JSONWriter extends org.apache.any23.writer.JSONWriter implements TripleHandler {

	public JSONWriter(OutputStream out) {
		super(out);
	}

	/**
	 * Ends the document and delivers its output. The pre-Apache writers wrote a document out when
	 * it ended; the Apache ones keep it buffered until close(), which callers of this facade do not
	 * call. One writer serves one document.
	 */
	@Override
	public void endDocument(URI documentURI) throws TripleHandlerException {
		super.endDocument(documentURI);
		close();
	}
}
