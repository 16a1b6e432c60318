package net.alribex.service.pipe.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The result of a synchronous pipe run: one map of output values per result, and when the run
 * started and ended. Read as JSON.
 */
public class PipeOutput {

	private Date start;
	private Date end;
	/**
	 * Raw Map because each result's keys and value types are whatever the JSON reader produced;
	 * callers must cast.
	 */
	private List<Map> results;

	public PipeOutput() {
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public List<Map> getResults() {
		return results;
	}

	public void setResults(List<Map> results) {
		this.results = results;
	}
}
