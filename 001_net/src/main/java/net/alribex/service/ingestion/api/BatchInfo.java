/*
 * A JAXB root-element value object that carries a batch identifier, a seed URL and two Long
 * timestamps. Its equality and hash code are computed from all four fields. The no-argument
 * constructor and the setters let JAXB create an empty instance and fill it field by field. The
 * four-argument constructor sets every field at once.
 */
package net.alribex.service.ingestion.api;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class BatchInfo {

	private String batchId;
	private String seedUrl;
	private Long crawlDate;
	private Long ingestionDate;
	
	/**
	 * JAXB needs this constructor to create the object before filling it through the setters.
	 */
	public BatchInfo(){}
	
	public BatchInfo(String batchId, String seedUrl, Long crawlDate,
			Long ingestionDate) {
		super();
		this.batchId = batchId;
		this.seedUrl = seedUrl;
		this.crawlDate = crawlDate;
		this.ingestionDate = ingestionDate;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getSeedUrl() {
		return seedUrl;
	}

	public void setSeedUrl(String seedUrl) {
		this.seedUrl = seedUrl;
	}

	public Long getCrawlDate() {
		return crawlDate;
	}

	public void setCrawlDate(Long crawlDate) {
		this.crawlDate = crawlDate;
	}

	public Long getIngestionDate() {
		return ingestionDate;
	}

	public void setIngestionDate(Long ingestionDate) {
		this.ingestionDate = ingestionDate;
	}

	@Override
	public int hashCode() {
		// Folds the four fields in a fixed order with multiplier 31, and a null field adds 0. For
		// example, with every field null the result goes 1, 31, 961, 29791, 923521.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((batchId == null) ? 0 : batchId.hashCode());
		result = prime * result
				+ ((crawlDate == null) ? 0 : crawlDate.hashCode());
		result = prime * result
				+ ((ingestionDate == null) ? 0 : ingestionDate.hashCode());
		result = prime * result
				+ ((seedUrl == null) ? 0 : seedUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class comparison is used rather than instanceof, so a subclass instance never
		// equals a BatchInfo. Each field below is compared null-safely, and two nulls count as
		// equal.
		if (getClass() != obj.getClass())
			return false;
		BatchInfo other = (BatchInfo) obj;
		if (batchId == null) {
			if (other.batchId != null)
				return false;
		} else if (!batchId.equals(other.batchId))
			return false;
		if (crawlDate == null) {
			if (other.crawlDate != null)
				return false;
		} else if (!crawlDate.equals(other.crawlDate))
			return false;
		if (ingestionDate == null) {
			if (other.ingestionDate != null)
				return false;
		} else if (!ingestionDate.equals(other.ingestionDate))
			return false;
		if (seedUrl == null) {
			if (other.seedUrl != null)
				return false;
		} else if (!seedUrl.equals(other.seedUrl))
			return false;
		return true;
	}
	
}
