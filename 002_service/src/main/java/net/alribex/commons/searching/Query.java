package net.alribex.commons.searching;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Base of the engine-neutral query tree. The search engine adapters translate each subclass into
 * their own query, and the tree travels between services as JSON (see QuerySerializationUtil), so
 * every subclass is listed here to be known to the JAXB context built from this class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ QueryRoot.class, BooleanQuery.class, TermQuery.class, TermsQuery.class,
		PhraseQuery.class, PrefixQuery.class, RangeQuery.class, QueryStringQuery.class,
		MatchAllQuery.class, BoostingQuery.class, CustomScoreQuery.class, FilteredQuery.class,
		HasParentQuery.class })
public abstract class Query {

	// Subclasses keep a no-argument constructor for JAXB. A subclass left out of XmlSeeAlso is
	// unknown to the JSON mapping.
	protected Query() {
	}
}
