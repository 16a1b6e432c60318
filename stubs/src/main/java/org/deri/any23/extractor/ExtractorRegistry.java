package org.deri.any23.extractor;

import java.util.ArrayList;
import java.util.List;

import org.apache.any23.extractor.Extractor;
import org.apache.any23.extractor.ExtractorRegistryImpl;

/**
 * Stand-in, not the library: part of a thin org.deri.any23 facade (the pre-Apache Any23, which no
 * package registry serves) that hands on to Apache Any23 0.9.0. Only the calls the platform makes.
 * Apache Any23 keeps getInstance() on ExtractorRegistryImpl.
 */
public class ExtractorRegistry {

	private static final ExtractorRegistry INSTANCE = new ExtractorRegistry();

	private ExtractorRegistry() {
	}

	public static ExtractorRegistry getInstance() {
		return INSTANCE;
	}

	/** All registered extractors. */
	public ExtractorGroup getExtractorGroup() {
		List<ExtractorFactory<?>> factories = new ArrayList<ExtractorFactory<?>>();
		for (org.apache.any23.extractor.ExtractorFactory<?> factory : ExtractorRegistryImpl.getInstance().getExtractorGroup())
			factories.add(wrap(factory));
		return new ExtractorGroup(factories);
	}

	private static <T extends Extractor<?>> ExtractorFactory<T> wrap(org.apache.any23.extractor.ExtractorFactory<T> factory) {
		return new ExtractorFactory<T>(factory);
	}
}
