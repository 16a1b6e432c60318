package net.alribex.service.aida.api;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The result of an entity extraction: every mention found in the text, and the mentions that
 * were disambiguated to an entity.
 */
@XmlRootElement
public class MentionsAndEntities {

	private List<ExtractedEntity> mentions;
	private List<ExtractedEntity> entities;

	public MentionsAndEntities() {
	}

	public List<ExtractedEntity> getMentions() {
		return mentions;
	}

	public void setMentions(List<ExtractedEntity> mentions) {
		this.mentions = mentions;
	}

	public List<ExtractedEntity> getEntities() {
		return entities;
	}

	public void setEntities(List<ExtractedEntity> entities) {
		this.entities = entities;
	}
}
