/*
 * Holds the hop limits and the embed flag of a request as nullable boxed fields, each bound to an
 * XML element with a snake_case name. Equality and hashing cover all five fields and treat two
 * nulls as equal, so two requests unmarshalled from the same values compare equal and hash alike.
 */
package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement( name = "maxHopsControlRequest" )
public class MaxHopsControlRequest {
	/**
	 * Every field is a wrapper type, so an element absent from the input is left null rather than
	 * zero or false.
	 */
	@XmlElement(name="max_hops_from_seeds")
	public Integer maxHopsFromSeeds;

	@XmlElement(name="max_hops_in_pld")
	public Integer maxHopsInPld;

	@XmlElement(name="max_hops_out_of_scope")
	public Integer maxHopsOutOfScope;
	
	@XmlElement(name="nr_hops_after_embed")
	public Integer nrHopsAfterEmbed;
	
	@XmlElement(name="crawl_embeds_out_of_whitelist")
	public Boolean crawlEmbedsOutOfWhitelist;
	
	/**
	 * JAXB needs this no-argument constructor to create the object before it fills the fields.
	 */
	public MaxHopsControlRequest() {
		
	}
	
	public MaxHopsControlRequest(Integer maxHopsFromSeeds,
			Integer maxHopsInPld, Integer maxHopsOutOfScope,
			Integer nrHopsAfterEmbed, Boolean crawlEmbedsOutOfWhitelist) {
		super();
		this.maxHopsFromSeeds = maxHopsFromSeeds;
		this.maxHopsInPld = maxHopsInPld;
		this.maxHopsOutOfScope = maxHopsOutOfScope;
		this.nrHopsAfterEmbed = nrHopsAfterEmbed;
		this.crawlEmbedsOutOfWhitelist = crawlEmbedsOutOfWhitelist;
	}

	/**
	 * Folds the five fields in a fixed order as result = 31 * result + field hash, with null
	 * counting as 0; with all fields null the steps give 31, 961, 29791, 923521 and finally
	 * 28629151.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((crawlEmbedsOutOfWhitelist == null) ? 0
						: crawlEmbedsOutOfWhitelist.hashCode());
		result = prime * result
				+ ((maxHopsFromSeeds == null) ? 0 : maxHopsFromSeeds.hashCode());
		result = prime * result
				+ ((maxHopsInPld == null) ? 0 : maxHopsInPld.hashCode());
		result = prime * result
				+ ((maxHopsOutOfScope == null) ? 0 : maxHopsOutOfScope.hashCode());
		result = prime * result
				+ ((nrHopsAfterEmbed == null) ? 0 : nrHopsAfterEmbed.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes instead of using instanceof means an instance of a subclass
		// never equals an instance of this class.
		if (getClass() != obj.getClass())
			return false;
		MaxHopsControlRequest other = (MaxHopsControlRequest) obj;
		if (crawlEmbedsOutOfWhitelist == null) {
			if (other.crawlEmbedsOutOfWhitelist != null)
				return false;
		} else if (!crawlEmbedsOutOfWhitelist
				.equals(other.crawlEmbedsOutOfWhitelist))
			return false;
		if (maxHopsFromSeeds == null) {
			if (other.maxHopsFromSeeds != null)
				return false;
		} else if (!maxHopsFromSeeds.equals(other.maxHopsFromSeeds))
			return false;
		if (maxHopsInPld == null) {
			if (other.maxHopsInPld != null)
				return false;
		} else if (!maxHopsInPld.equals(other.maxHopsInPld))
			return false;
		if (maxHopsOutOfScope == null) {
			if (other.maxHopsOutOfScope != null)
				return false;
		} else if (!maxHopsOutOfScope.equals(other.maxHopsOutOfScope))
			return false;
		if (nrHopsAfterEmbed == null) {
			if (other.nrHopsAfterEmbed != null)
				return false;
		} else if (!nrHopsAfterEmbed.equals(other.nrHopsAfterEmbed))
			return false;
		return true;
	}

	/**
	 * Prints the fields in declaration order, showing null for any that are unset.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MaxHopsControlRequest [maxHopsFromSeeds=");
		builder.append(maxHopsFromSeeds);
		builder.append(", maxHopsInPld=");
		builder.append(maxHopsInPld);
		builder.append(", maxHopsOutOfScope=");
		builder.append(maxHopsOutOfScope);
		builder.append(", nrHopsAfterEmbed=");
		builder.append(nrHopsAfterEmbed);
		builder.append(", crawlEmbedsOutOfWhitelist=");
		builder.append(crawlEmbedsOutOfWhitelist);
		builder.append("]");
		return builder.toString();
	}
}
