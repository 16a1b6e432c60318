package net.alribex.service.gatekeeper.api;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * How much each text of an {@link OnTopicInput} is on topic, in the order of the texts.
 */
@XmlRootElement
public class OnTopicOutput {

	private List<Double> scores;

	public OnTopicOutput() {
	}

	public List<Double> getScores() {
		// scores.get(i) belongs to the i-th text of the input; null until set.
		return scores;
	}

	public void setScores(List<Double> scores) {
		this.scores = scores;
	}
}
