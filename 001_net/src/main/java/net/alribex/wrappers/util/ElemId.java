package net.alribex.wrappers.util;

/**
 * One step of a node's path: its clue (e.g. "/div[@id='main']"), its depth from the top and the
 * text it contains. All three make up its identity.
 */
public class ElemId {

	private final String clue;
	private final short level;
	private final String text;

	public ElemId(String clue, short level, String text) {
		this.clue = clue;
		this.level = level;
		this.text = text;
	}

	public String getClue() {
		return clue;
	}

	public short getLevel() {
		return level;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 53 * hash + (clue != null ? clue.hashCode() : 0);
		// The short level is widened to int and added to the hash.
		hash = 53 * hash + level;
		hash = 53 * hash + (text != null ? text.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ElemId other = (ElemId) obj;
		// Text is part of identity, so the same clue at the same level with other text is a
		// different step.
		return level == other.level && (clue == null ? other.clue == null : clue.equals(other.clue))
				&& (text == null ? other.text == null : text.equals(other.text));
	}

	@Override
	public String toString() {
		// Text is left out, so two unequal ids can print the same.
		return "ElemId [clue=" + clue + ", level=" + level + "]";
	}
}
