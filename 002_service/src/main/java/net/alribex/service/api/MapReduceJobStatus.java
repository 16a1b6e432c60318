package net.alribex.service.api;

import java.util.Arrays;
import java.util.List;

public enum MapReduceJobStatus {
	NOT_SUBMITTED,
	SUBMITTING,
	CANCELING,
	CANNOT_TRACK,
	PREP,
	RUNNING,
	SUCCEEDED,
	FAILED,
	KILLED;

	/**
	 * These are states where a job is still in progress or being cancelled. NOT_SUBMITTED,
	 * CANNOT_TRACK and the final states are not live.
	 */
	public static final List<MapReduceJobStatus> LIVE = Arrays.asList(SUBMITTING, PREP, RUNNING, CANCELING);

	/**
	 * Tells if the given job status is still active
	 * @return true if the status is SUBMITTING, PREP, RUNNING or CANCELING
	 */
	public boolean isLive() {
		return LIVE.contains(this);
	}
}
