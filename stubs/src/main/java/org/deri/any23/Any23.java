package org.deri.any23;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.any23.extractor.ExtractorRegistryImpl;
import org.deri.any23.extractor.ExtractionException;
import org.deri.any23.extractor.ExtractorFactory;
import org.deri.any23.extractor.ExtractorGroup;
import org.deri.any23.source.DocumentSource;
import org.deri.any23.writer.TripleHandler;

/**
 * Stand-in, not the library: part of a thin org.deri.any23 facade (the pre-Apache Any23, which no
 * package registry serves) that hands on to Apache Any23 0.9.0. Only the calls the platform makes.
 */
public class Any23 {

	private final org.apache.any23.Any23 any23;

	/** Runs every registered extractor that fits the document. */
	public Any23() {
		any23 = new org.apache.any23.Any23();
	}

	/** Runs only the extractors of the group. */
	public Any23(ExtractorGroup group) {
		List<String> names = new ArrayList<String>();
		Iterator<ExtractorFactory<?>> factories = group.iterator();
		while (factories.hasNext())
			names.add(factories.next().getExtractorName());
		any23 = new org.apache.any23.Any23(ExtractorRegistryImpl.getInstance().getExtractorGroup(names));
	}

	public void extract(DocumentSource in, TripleHandler out) throws IOException, ExtractionException {
		try {
			any23.extract(in, out);
		} catch (org.apache.any23.extractor.ExtractionException e) {
			throw new ExtractionException(e.getMessage(), e);
		}
	}
}
