/*
 * Wraps a pipe's evaluation jobs in one JAXB root element; the jobs list stays null until setJobs
 * is called.
 */
package net.alribex.service.pipe.api;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The evaluation jobs of a pipe.
 */
@XmlRootElement
public class PipeEvaluationJobInfoList {

	private List<PipeEvaluationJobInfo> jobs;

	public PipeEvaluationJobInfoList() {
	}

	public List<PipeEvaluationJobInfo> getJobs() {
		return jobs;
	}

	public void setJobs(List<PipeEvaluationJobInfo> jobs) {
		this.jobs = jobs;
	}
}
