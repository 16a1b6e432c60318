/*
 * Carries the result of a topic search: the response counts, timing and result items inherited
 * from AdaptedResponse, plus an optional nested DebugInfo. DebugInfo holds the expanded keyword
 * weights, the relevant and duplicate document counts, and the time taken by each phase. Both
 * classes are JAXB root elements with no-argument constructors and setters, so XML binding can
 * build them as well as the full constructors. XmlSeeAlso registers the superclass and the keyword
 * weight type used inside DebugInfo with the binding context. Equality and hash codes combine the
 * superclass state with the debug block, field by field.
 */
package net.alribex.service.percolable.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import net.alribex.commons.searching.AdaptedResponse;
import net.alribex.commons.searching.ResultResponse;

@XmlRootElement
@XmlSeeAlso(value = { AdaptedResponse.class, ExpandedKeywords.TermWeight.class })
public class SearchOnTopicResult extends AdaptedResponse {

	// Null when no debug block was supplied; equals and hashCode treat a null here as matching
	// only another null.
	private DebugInfo debug;

	public SearchOnTopicResult(){
	}

	public SearchOnTopicResult(long respNum, int totalFetchedNum, long totalTookMilis, List<ResultResponse> items,DebugInfo debug){
		super(respNum,totalFetchedNum,totalTookMilis,items);
		this.debug=debug;
	}

	public DebugInfo getDebug() {
		return debug;
	}

	public void setDebug(DebugInfo debug) {
		this.debug = debug;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// This compares exact classes rather than using instanceof, so an instance of a subclass
		// never equals a SearchOnTopicResult, even with the same fields.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		SearchOnTopicResult that = (SearchOnTopicResult) o;

		if (debug != null ? !debug.equals(that.debug) : that.debug != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// A null debug adds 0, which matches equals treating two null debug blocks as equal.
		result = 31 * result + (debug != null ? debug.hashCode() : 0);
		return result;
	}

	@XmlRootElement
	public static class DebugInfo{

		/**
		 * Starts as an empty list with the no-argument constructor, but the full constructor and
		 * the setter store whatever list they are given, including null.
		 */
		private List<ExpandedKeywords.TermWeight> keywords;
		private long numOfRelevantDocs;
		private int numOfDuplicateDocument;
		private int timeForKeywordExpansionMS;
		private int timeForDocumentSearchMS;

		public DebugInfo(){
			keywords = new ArrayList<ExpandedKeywords.TermWeight>();
		}

		/**
		 * numOfRelevantDocs arrives as an int here, but it is stored in a long field, and the
		 * setter accepts the full long range.
		 */
		public DebugInfo(List<ExpandedKeywords.TermWeight> keywords, int numOfRelevantDocs, int numOfDuplicateDocument, int timeForKeywordExpansionMS, int timeForDocumentSearchMS) {
			this.keywords = keywords;
			this.numOfRelevantDocs = numOfRelevantDocs;
			this.numOfDuplicateDocument = numOfDuplicateDocument;
			this.timeForKeywordExpansionMS = timeForKeywordExpansionMS;
			this.timeForDocumentSearchMS = timeForDocumentSearchMS;
		}

		public List<ExpandedKeywords.TermWeight> getKeywords() {
			return keywords;
		}

		public void setKeywords(List<ExpandedKeywords.TermWeight> keywords) {
			this.keywords = keywords;
		}

		public long getNumOfRelevantDocs() {
			return numOfRelevantDocs;
		}

		public void setNumOfRelevantDocs(long numOfRelevantDocs) {
			this.numOfRelevantDocs = numOfRelevantDocs;
		}

		public int getNumOfDuplicateDocument() {
			return numOfDuplicateDocument;
		}

		public void setNumOfDuplicateDocument(int numOfDuplicateDocument) {
			this.numOfDuplicateDocument = numOfDuplicateDocument;
		}

		public int getTimeForKeywordExpansionMS() {
			return timeForKeywordExpansionMS;
		}

		public void setTimeForKeywordExpansionMS(int timeForKeywordExpansionMS) {
			this.timeForKeywordExpansionMS = timeForKeywordExpansionMS;
		}

		public int getTimeForDocumentSearchMS() {
			return timeForDocumentSearchMS;
		}

		public void setTimeForDocumentSearchMS(int timeForDocumentSearchMS) {
			this.timeForDocumentSearchMS = timeForDocumentSearchMS;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			DebugInfo debugInfo = (DebugInfo) o;

			if (numOfDuplicateDocument != debugInfo.numOfDuplicateDocument) return false;
			if (numOfRelevantDocs != debugInfo.numOfRelevantDocs) return false;
			if (timeForDocumentSearchMS != debugInfo.timeForDocumentSearchMS) return false;
			if (timeForKeywordExpansionMS != debugInfo.timeForKeywordExpansionMS) return false;
			// List.equals is order-sensitive, so the same term weights in a different order make
			// two DebugInfo objects unequal.
			if (keywords != null ? !keywords.equals(debugInfo.keywords) : debugInfo.keywords != null) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = keywords != null ? keywords.hashCode() : 0;
			// Folds the long into an int by XORing its high and low 32 bits. For example, (1L <<
			// 32) | 5 gives 1 ^ 5 = 4.
			result = 31 * result + (int) (numOfRelevantDocs ^ (numOfRelevantDocs >>> 32));
			result = 31 * result + numOfDuplicateDocument;
			result = 31 * result + timeForKeywordExpansionMS;
			result = 31 * result + timeForDocumentSearchMS;
			return result;
		}
	}

}
