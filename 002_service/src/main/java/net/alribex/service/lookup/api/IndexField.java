package net.alribex.service.lookup.api;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A field of a full text index that can be searched, with its type.
 */
@XmlRootElement
public class IndexField {

	private String name;
	private String type;

	public IndexField() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The searchable fields of an index.
	 */
	@XmlRootElement
	public static class IndexFieldList {
		private List<IndexField> fields;

		public IndexFieldList() {
		}

		public List<IndexField> getFields() {
			return fields;
		}

		public void setFields(List<IndexField> fields) {
			this.fields = fields;
		}
	}
}
