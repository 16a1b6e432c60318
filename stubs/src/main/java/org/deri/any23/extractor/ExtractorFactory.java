package org.deri.any23.extractor;

import org.apache.any23.extractor.Extractor;

/**
 * Stand-in, not the library: part of a thin org.deri.any23 facade (the pre-Apache Any23, which no
 * package registry serves) that hands on to Apache Any23 0.9.0. Only the calls the platform makes.
 */
public class ExtractorFactory<T extends Extractor<?>> {

	private final org.apache.any23.extractor.ExtractorFactory<T> factory;

	ExtractorFactory(org.apache.any23.extractor.ExtractorFactory<T> factory) {
		this.factory = factory;
	}

	public String getExtractorName() {
		return factory.getExtractorName();
	}
}
