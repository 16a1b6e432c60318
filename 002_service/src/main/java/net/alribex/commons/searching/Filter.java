package net.alribex.commons.searching;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Base of the engine-neutral filters. A filter restricts the documents a query runs on without
 * scoring them. Every subclass is listed here so that the JAXB context built from this class knows
 * it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ FilterRoot.class, BooleanFilter.class, TermFilter.class, TermsFilter.class,
		PrefixFilter.class, RangeFilter.class, QueryFilter.class, HasParentFilter.class })
public abstract class Filter {

	// Each subclass keeps a no-argument constructor for JAXB. A new subclass must also be added to
	// XmlSeeAlso above.
	protected Filter() {
	}
}
