package net.alribex.service.lookup.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A field of a full text index that can be searched, with its type.
 */
@XmlRootElement
public class IndexField {

	public IndexField() {
	}

	/**
	 * The searchable fields of an index.
	 */
	@XmlRootElement
	public static class IndexFieldList {

		public IndexFieldList() {
		}
	}
}
