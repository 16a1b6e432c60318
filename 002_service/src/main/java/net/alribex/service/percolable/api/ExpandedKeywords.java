/*
 * Holds the weighted keywords a campaign expands to, as a JAXB-bound list of term and weight
 * beans. TermWeight compares by value over both fields, so two lists with the same entries in the
 * same order are equal.
 */
package net.alribex.service.percolable.api;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The keywords a campaign's seed keywords expand to, each with its weight.
 */
@XmlRootElement
public class ExpandedKeywords {

	/**
	 * Null until set.
	 */
	private List<TermWeight> expandedKeywords;

	public ExpandedKeywords() {
	}

	public List<TermWeight> getExpandedKeywords() {
		return expandedKeywords;
	}

	public void setExpandedKeywords(List<TermWeight> expandedKeywords) {
		this.expandedKeywords = expandedKeywords;
	}

	/**
	 * A keyword (term or phrase) and its weight.
	 */
	@XmlRootElement
	public static class TermWeight {
		private String term;
		private double weight;

		public TermWeight() {
		}

		public String getTerm() {
			return term;
		}

		public void setTerm(String term) {
			this.term = term;
		}

		public double getWeight() {
			return weight;
		}

		public void setWeight(double weight) {
			this.weight = weight;
		}

		@Override
		public int hashCode() {
			// Folds the weight's 64 bits into an int by XOR of its halves and adds 31 times the
			// term's hash, with a null term counting as 0.
			long bits = Double.doubleToLongBits(weight);
			return 31 * (term == null ? 0 : term.hashCode()) + (int) (bits ^ (bits >>> 32));
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			TermWeight other = (TermWeight) obj;
			// Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, in line
			// with the bit-based hash.
			return (term == null ? other.term == null : term.equals(other.term))
					&& Double.compare(weight, other.weight) == 0;
		}
	}
}
