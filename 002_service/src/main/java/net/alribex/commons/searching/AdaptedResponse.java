package net.alribex.commons.searching;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A search response as sent by the search services: the number of hits, how many of them were
 * fetched, the time the search took and the fetched hits.
 */
@XmlRootElement
public class AdaptedResponse {

	private long respNum;
	private int totalFetchedNum;
	private long totalTookMilis;
	private List<ResultResponse> items = new ArrayList<ResultResponse>();

	public AdaptedResponse() {
	}

	public AdaptedResponse(long respNum, int totalFetchedNum, long totalTookMilis, List<ResultResponse> items) {
		this.respNum = respNum;
		this.totalFetchedNum = totalFetchedNum;
		this.totalTookMilis = totalTookMilis;
		this.items = items;
	}

	public long getRespNum() {
		return respNum;
	}

	public void setRespNum(long respNum) {
		this.respNum = respNum;
	}

	public int getTotalFetchedNum() {
		return totalFetchedNum;
	}

	public void setTotalFetchedNum(int totalFetchedNum) {
		this.totalFetchedNum = totalFetchedNum;
	}

	public long getTotalTookMilis() {
		return totalTookMilis;
	}

	public void setTotalTookMilis(long totalTookMilis) {
		this.totalTookMilis = totalTookMilis;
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
		if (totalFetchedNum != that.totalFetchedNum) return false;
		if (totalTookMilis != that.totalTookMilis) return false;
		return items != null ? items.equals(that.items) : that.items == null;
	}

	@Override
	public int hashCode() {
		int result = (int) (respNum ^ (respNum >>> 32));
		result = 31 * result + totalFetchedNum;
		result = 31 * result + (int) (totalTookMilis ^ (totalTookMilis >>> 32));
		result = 31 * result + (items != null ? items.hashCode() : 0);
		return result;
	}
}
