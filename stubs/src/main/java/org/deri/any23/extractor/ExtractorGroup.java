package org.deri.any23.extractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in, not the library: part of a thin org.deri.any23 facade (the pre-Apache Any23, which no
 * package registry serves) that hands on to Apache Any23 0.9.0. Only the calls the platform makes.
 */
public class ExtractorGroup implements Iterable<ExtractorFactory<?>> {

	private final List<ExtractorFactory<?>> factories;

	public ExtractorGroup(Collection<ExtractorFactory<?>> factories) {
		this.factories = new ArrayList<ExtractorFactory<?>>(factories);
	}

	public Iterator<ExtractorFactory<?>> iterator() {
		return factories.iterator();
	}
}
