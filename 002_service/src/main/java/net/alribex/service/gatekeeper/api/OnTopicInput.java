/*
 * A JAXB bean with the keywords and the texts to score against them. OnTopicOutput returns one
 * score per text, in the same order.
 */
package net.alribex.service.gatekeeper.api;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The texts to score against the keywords of a campaign.
 */
@XmlRootElement
public class OnTopicInput {

	/**
	 * Both lists stay null until set.
	 */
	private List<String> keywords;
	private List<String> texts;

	public OnTopicInput() {
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}

	public List<String> getTexts() {
		return texts;
	}

	public void setTexts(List<String> texts) {
		this.texts = texts;
	}
}
