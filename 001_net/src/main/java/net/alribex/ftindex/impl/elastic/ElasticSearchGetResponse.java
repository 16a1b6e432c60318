package net.alribex.ftindex.impl.elastic;

import java.util.Map;

import net.alribex.ftindex.FTDocument;
import net.alribex.ftindex.indexing.FieldValueUtil;
import net.alribex.ftindex.searching.Response;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.index.get.GetField;

/**
 * The result of a get by id: one document, or none when the id is not in the index.
 */
public class ElasticSearchGetResponse extends Response {

	private final GetResponse response;

	public ElasticSearchGetResponse(Class<? extends FTDocument> clazz, GetResponse response) {
		super(clazz);
		this.response = response;
	}

	@Override
	public long getHitNum() {
		// A get finds at most one document.
		return response.isExists() ? 1 : 0;
	}

	@Override
	public int getFetchedNum() {
		return response.isExists() ? 1 : 0;
	}

	/**
	 * A get is not timed by the engine.
	 */
	@Override
	public long getTookMilis() {
		return 0;
	}

	@Override
	public void release() {
	}

	@Override
	protected void wrapNthResultByDocument(int index, FTDocument document) {
		// Only index 0 exists, and only when the document was found.
		if (index != 0 || !response.isExists())
			throw new IndexOutOfBoundsException("No result " + index);
		document.setKey(response.getId());
		// The source is applied before the fields, so a returned field overrides the source value
		// of the same name.
		setValues(document, response.getSource());
		if (response.getFields() != null) {
			for (GetField field : response.getFields().values()) {
				setValue(document, field.getName(), field.getValue());
			}
		}
	}

	/**
	 * Copies the values of the source map into the document. Names the document's mapping does
	 * not know (such as _parent) are skipped.
	 */
	static void setValues(FTDocument document, Map<String, Object> source) {
		if (source == null)
			return;
		for (Map.Entry<String, Object> e : source.entrySet()) {
			setValue(document, e.getKey(), e.getValue());
		}
	}

	static void setValue(FTDocument document, String name, Object value) {
		FTDocument.DataField dataField = document.getDataField(name);
		// Names without a data field in the document are ignored.
		if (dataField != null) {
			document.setFieldValue(name, FieldValueUtil.convertFromFieldValue(dataField, value, document.getFieldValue(name)));
		}
	}
}
