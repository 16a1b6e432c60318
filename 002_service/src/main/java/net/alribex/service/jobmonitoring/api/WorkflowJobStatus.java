package net.alribex.service.jobmonitoring.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The status of a workflow job as the job monitoring service recorded it.
 */
@XmlRootElement
public class WorkflowJobStatus {

	private String jobId;
	/**
	 * Kept as text, so any status the service records can be read without a matching enum.
	 */
	private String status;

	public WorkflowJobStatus() {
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
