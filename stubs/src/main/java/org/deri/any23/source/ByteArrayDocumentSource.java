package org.deri.any23.source;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in, not the library: part of a thin org.deri.any23 facade (the pre-Apache Any23, which no
 * package registry serves) that hands on to Apache Any23 0.9.0. Only the calls the platform makes.
 */
public class ByteArrayDocumentSource extends org.apache.any23.source.ByteArrayDocumentSource implements DocumentSource {

	public ByteArrayDocumentSource(InputStream in, String documentURI, String contentType) throws IOException {
		super(in, documentURI, contentType);
	}
}
