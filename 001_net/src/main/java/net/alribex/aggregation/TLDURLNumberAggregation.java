/*
 * Counts URLs per top-level domain, replacing only the parent's domain extraction with
 * HostNameReverser.getDomainTLDSafe.
 */
package net.alribex.aggregation;

import net.alribex.utils.HostNameReverser;

public class TLDURLNumberAggregation extends DomainURLNumberAggregation {

	@Override
	public String getDomain(String url) {
		return HostNameReverser.getDomainTLDSafe(url);
	}
	
	@Override
	public void setAggregationName() {
		this.name = "TLDNumber";
	}

}
