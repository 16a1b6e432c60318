package net.alribex.service.aida.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The result of an entity extraction: every mention found in the text, and the mentions that
 * were disambiguated to an entity. A list that the answer leaves out (an empty one) reads as empty.
 */
@XmlRootElement
public class MentionsAndEntities {

	private List<ExtractedEntity> mentions;
	private List<ExtractedEntity> entities;

	public MentionsAndEntities() {
	}

	public List<ExtractedEntity> getMentions() {
		// The list is created on first read and kept, so a later add goes into the list returned
		// here.
		if (mentions == null) {
			mentions = new ArrayList<ExtractedEntity>();
		}
		return mentions;
	}

	/**
	 * A null list set here is replaced by a new empty list on the next get.
	 */
	public void setMentions(List<ExtractedEntity> mentions) {
		this.mentions = mentions;
	}

	public List<ExtractedEntity> getEntities() {
		if (entities == null) {
			entities = new ArrayList<ExtractedEntity>();
		}
		return entities;
	}

	public void setEntities(List<ExtractedEntity> entities) {
		this.entities = entities;
	}
}
