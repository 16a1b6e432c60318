/*
 * Reports a pipe evaluation job by its UUID together with the status of its MapReduce job. It is a
 * JAXB bean filled through the no-argument constructor and setters.
 */
package net.alribex.service.pipe.api;

import javax.xml.bind.annotation.XmlRootElement;

import net.alribex.service.api.MapReduceJobStatus;

/**
 * A pipe evaluation job and the state of its MapReduce job.
 */
@XmlRootElement
public class PipeEvaluationJobInfo {

	private String jobUuid;
	/**
	 * Null until set.
	 */
	private MapReduceJobStatus status;

	public PipeEvaluationJobInfo() {
	}

	public String getJobUuid() {
		return jobUuid;
	}

	public void setJobUuid(String jobUuid) {
		this.jobUuid = jobUuid;
	}

	public MapReduceJobStatus getStatus() {
		return status;
	}

	public void setStatus(MapReduceJobStatus status) {
		this.status = status;
	}
}
