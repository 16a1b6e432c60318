/*
 * Pairs an ElemId with how often it occurs and orders patterns by level times occurrence count,
 * largest first, exposing the element's clue as the XPath.
 */
package net.alribex.wrappers.util;

public class Pattern implements Comparable<Pattern>{
	
	//Element identifying the pattern.
	ElemId pattern;
	//Number of pattern occurrences in the page.
	int nbOcc;
	
	public Pattern(ElemId pattern, int nbOcc) {
		this.pattern=pattern;
		this.nbOcc=nbOcc;
	}

	@Override
	public int compareTo(Pattern other) {
		// Comparing other against this gives descending order: level 3 with 4 occurrences (12)
		// sorts ahead of level 2 with 5 (10).
		Integer otherCR=other.getCommentRelevance();
		return otherCR.compareTo(this.getCommentRelevance());
	}
	private int getCommentRelevance(){
		return this.pattern.getLevel()*this.nbOcc;
	}

	@Override
	public String toString() {
		return "Pattern [pattern=" + pattern + ", nbOcc=" + nbOcc + "]";
	}
	
	public String getXPath(){
		return this.pattern.getClue();
	}
	
}
