package net.alribex.commons.searching;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A search response as sent by the search services: the number of hits and the fetched hits.
 */
@XmlRootElement
public class AdaptedResponse {

	private long respNum;
	private List<ResultResponse> items = new ArrayList<ResultResponse>();

	public AdaptedResponse() {
	}

	/** The fetched count and the time taken, which SearchOnTopicResult passes on, are not kept: nothing reads them. */
	public AdaptedResponse(long respNum, int totalFetchedNum, long totalTookMilis, List<ResultResponse> items) {
		this.respNum = respNum;
		// The list is stored as given, without copying, and may be null; equals and hashCode allow
		// that.
		this.items = items;
	}

	public long getRespNum() {
		return respNum;
	}

	public void setRespNum(long respNum) {
		this.respNum = respNum;
	}

	public List<ResultResponse> getItems() {
		return items;
	}

	public void setItems(List<ResultResponse> items) {
		this.items = items;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		AdaptedResponse that = (AdaptedResponse) o;
		if (respNum != that.respNum) return false;
		return items != null ? items.equals(that.items) : that.items == null;
	}

	@Override
	public int hashCode() {
		// Folds the long into an int the same way Long.hashCode does.
		int result = (int) (respNum ^ (respNum >>> 32));
		result = 31 * result + (items != null ? items.hashCode() : 0);
		return result;
	}
}
