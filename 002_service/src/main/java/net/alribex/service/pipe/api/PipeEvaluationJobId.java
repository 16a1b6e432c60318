package net.alribex.service.pipe.api;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The id of a pipe evaluation job that was started.
 */
@XmlRootElement
public class PipeEvaluationJobId {

	/**
	 * Null until set; JAXB fills it through the getter and setter.
	 */
	private String jobUuid;

	public PipeEvaluationJobId() {
	}

	public String getJobUuid() {
		return jobUuid;
	}

	public void setJobUuid(String jobUuid) {
		this.jobUuid = jobUuid;
	}
}
