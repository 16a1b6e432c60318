/*
 * Carries optional hop limits and one embed-crawling flag as a JAXB root element, so a request can
 * be marshalled to XML with snake_case element names. Every setting is a boxed type, so an unset
 * value stays null. The equals, hashCode and toString methods compare, hash and print all eight
 * fields, and they treat null as a value in its own right.
 */
package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "maxHopsControlRequest")
public class MaxHopsControlRequest {
	/**
	 * These name strings set the XML element that is read and written, so renaming a Java field
	 * leaves the XML unchanged, while editing a name string changes the element itself.
	 */
	@XmlElement(name = "max_hops_from_seeds")
	public Integer maxHopsFromSeeds;
	@XmlElement(name = "max_hops_in_pld")
	public Integer maxHopsInPld;
	@XmlElement(name = "max_hops_out_of_scope")
	public Integer maxHopsOutOfScope;
	@XmlElement(name = "max_l_hops")
	public Integer maxLHops;
	@XmlElement(name = "max_r_hops")
	public Integer maxRHops;
	@XmlElement(name = "max_x_hops")
	public Integer maxXHops;
	@XmlElement(name = "nr_hops_after_embed")
	public Integer nrHopsAfterEmbed;
	@XmlElement(name = "crawl_embeds_out_of_whitelist")
	public Boolean crawlEmbedsOutOfWhitelist;
	
	/**
	 * JAXB needs this no-argument constructor to create an instance when unmarshalling; every
	 * field starts null until an element fills it.
	 */
	public MaxHopsControlRequest() {
	}
	
	/**
	 * Each argument goes to the field of the same name, and nulls are kept, so a caller can leave
	 * any limit unset.
	 */
	public MaxHopsControlRequest(Integer maxHopsFromSeeds,
			Integer maxHopsInPld, Integer maxHopsOutOfScope,
			Integer maxLHops, Integer maxRHops, Integer maxXHops,
			Integer nrHopsAfterEmbed, Boolean crawlEmbedsOutOfWhitelist) {
		super();
		this.maxHopsFromSeeds = maxHopsFromSeeds;
		this.maxHopsInPld = maxHopsInPld;
		this.maxHopsOutOfScope = maxHopsOutOfScope;
		this.maxLHops = maxLHops;
		this.maxRHops = maxRHops;
		this.maxXHops = maxXHops;
		this.nrHopsAfterEmbed = nrHopsAfterEmbed;
		this.crawlEmbedsOutOfWhitelist = crawlEmbedsOutOfWhitelist;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier scheme but starts from crawlEmbedsOutOfWhitelist, not from
		// declaration order. A null field adds 0, so an all-null instance hashes to 31^8 wrapped
		// to an int, which is -1807454463. Keep this method in step with equals when a field is
		// added.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((crawlEmbedsOutOfWhitelist == null) ? 0
						: crawlEmbedsOutOfWhitelist.hashCode());
		result = prime
				* result
				+ ((maxHopsFromSeeds == null) ? 0 : maxHopsFromSeeds.hashCode());
		result = prime * result
				+ ((maxHopsInPld == null) ? 0 : maxHopsInPld.hashCode());
		result = prime * result
				+ ((maxHopsOutOfScope == null) ? 0 : maxHopsOutOfScope.hashCode());
		result = prime * result
				+ ((maxLHops == null) ? 0 : maxLHops.hashCode());
		result = prime * result
				+ ((maxRHops == null) ? 0 : maxRHops.hashCode());
		result = prime * result
				+ ((maxXHops == null) ? 0 : maxXHops.hashCode());
		result = prime
				* result
				+ ((nrHopsAfterEmbed == null) ? 0 : nrHopsAfterEmbed.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares the exact class rather than using instanceof, so a subclass instance never
		// equals a plain instance, which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		MaxHopsControlRequest other = (MaxHopsControlRequest) obj;
		// Every field follows the same pattern: two nulls match, a null against a non-null fails,
		// and otherwise the boxed values' own equals decides, so two distinct Integer objects
		// holding 5 are equal.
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
		if (maxLHops == null) {
			if (other.maxLHops != null)
				return false;
		} else if (!maxLHops.equals(other.maxLHops))
			return false;
		if (maxRHops == null) {
			if (other.maxRHops != null)
				return false;
		} else if (!maxRHops.equals(other.maxRHops))
			return false;
		if (maxXHops == null) {
			if (other.maxXHops != null)
				return false;
		} else if (!maxXHops.equals(other.maxXHops))
			return false;
		if (nrHopsAfterEmbed == null) {
			if (other.nrHopsAfterEmbed != null)
				return false;
		} else if (!nrHopsAfterEmbed.equals(other.nrHopsAfterEmbed))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// StringBuilder.append prints a null field as the text null, so an unset limit shows as,
		// for example, maxLHops=null.
		StringBuilder builder = new StringBuilder();
		builder.append("MaxHopsControlRequest [maxHopsFromSeeds=");
		builder.append(maxHopsFromSeeds);
		builder.append(", maxHopsInPld=");
		builder.append(maxHopsInPld);
		builder.append(", maxHopsOutOfScope=");
		builder.append(maxHopsOutOfScope);
		builder.append(", maxLHops=");
		builder.append(maxLHops);
		builder.append(", maxRHops=");
		builder.append(maxRHops);
		builder.append(", maxXHops=");
		builder.append(maxXHops);
		builder.append(", nrHopsAfterEmbed=");
		builder.append(nrHopsAfterEmbed);
		builder.append(", crawlEmbedsOutOfWhitelist=");
		builder.append(crawlEmbedsOutOfWhitelist);
		builder.append("]");
		return builder.toString();
	}
}
