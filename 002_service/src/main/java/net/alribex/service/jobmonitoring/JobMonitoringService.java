package net.alribex.service.jobmonitoring;

import net.alribex.service.Service;
import net.alribex.service.jobmonitoring.api.WorkflowJobStartAndEndEvent;
import net.alribex.service.jobmonitoring.api.WorkflowJobStatus;

/**
 * The JobMonitoringService allows to submit job status update. The job id are
 * not validated and thus can store any status fo any id.
 *
 */
public interface JobMonitoringService extends Service {
    /**
     * Submit a job (id and status).
     *
     * @param jobId
     * @param status
     * @return
     */
    public WorkflowJobStatus submitWorkflowJobStatus(String jobId, String status);

    /**
     * Submit a job start and end timestamp.
     *
     * @param jobId
     * @param nodeId
     * @param status
     * @return
     */
    public WorkflowJobStartAndEndEvent submitWorkflowJobStartAndEndEvent(String jobId, String nodeId, String status);

    /**
     * Submit a mapping between a workflow job id and a job tracker id.
     * 
     * @param jobId
     * @param jobTrackerJobId
     * @return true if it succeed, false otherwise
     */
    public boolean submitJobTrackerJobId(String jobId, String jobTrackerJobId);
}
