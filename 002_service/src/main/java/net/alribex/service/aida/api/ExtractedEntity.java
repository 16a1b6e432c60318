package net.alribex.service.aida.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A span of the text (begin and length in characters) with the id of the entity or mention found
 * there and the disambiguation score.
 */
@XmlRootElement
public class ExtractedEntity {

	private String id;
	/**
	 * The span starts at begin and ends before begin + length; e.g. begin 4, length 5 covers
	 * characters 4 to 8.
	 */
	private int begin;
	private int length;
	private double score;

	public ExtractedEntity() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getBegin() {
		return begin;
	}

	public void setBegin(int begin) {
		this.begin = begin;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}
}
