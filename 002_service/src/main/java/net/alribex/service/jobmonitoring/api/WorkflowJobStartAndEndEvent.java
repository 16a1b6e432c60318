package net.alribex.service.jobmonitoring.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The start and end of one node of a workflow job, as recorded by the job monitoring service.
 * Times are in milliseconds since the epoch; null while not reached.
 */
@XmlRootElement
public class WorkflowJobStartAndEndEvent {

	private String jobId;
	private String nodeId;
	private String status;
	/**
	 * Long, not long, so an unreached start or end stays null rather than 0, which is a real epoch
	 * time.
	 */
	private Long startTime;
	private Long endTime;

	public WorkflowJobStartAndEndEvent() {
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	/**
	 * A duration is endTime - startTime only when both are set, e.g. 1500 - 1000 = 500 ms.
	 */
	public Long getEndTime() {
		return endTime;
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
}
