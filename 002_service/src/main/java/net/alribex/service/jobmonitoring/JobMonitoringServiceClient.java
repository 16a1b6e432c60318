/*
 * Reports workflow job progress to the job monitoring REST resource under /meta/jobs. Each call
 * builds a GET from a path template, fills its placeholders from the arguments in order, adds the
 * status as a query parameter where there is one, asks for JSON and binds the reply to the
 * matching api type. Any exception from the request is caught, so callers get null or false
 * instead of an exception.
 */
package net.alribex.service.jobmonitoring;

import javax.xml.bind.JAXBContext;

import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.jobmonitoring.api.WorkflowJobStartAndEndEvent;
import net.alribex.service.jobmonitoring.api.WorkflowJobStatus;

/**
 * Client of REST service JobMonitoringResource.
 */
public class JobMonitoringServiceClient extends AbstractRestJAXBClient implements JobMonitoringService {

    public static final String BASE_URI = "/meta/jobs";
    /**
     * Path templates relative to BASE_URI; the values passed to prepareGet replace the braced
     * names from left to right.
     */
    public static final String WORKFLOW_JOB_URI = "/{jobId}";
    public static final String WORKFLOW_JOB_NODE_URI = "/{jobId}/{nodeId}";
    public static final String WORKFLOW_JOB_JOBTRACKER_URI = "/{jobId}/_setJobTrackerId/{jobTrackerId}";
    public static final String PATH_PARAM_JOBID = "jobId";
    public static final String PATH_PARAM_NODEID = "nodeId";
    public static final String PATH_PARAM_JOBTRACKERID = "jobTrackerId";
    public static final String QUERY_PARAM_STATUS = "status";

    public JobMonitoringServiceClient() {
        super(false);
    }

    protected static final JAXBContext JAXB_CONTEXT = USE(
            WorkflowJobStatus.class,
            WorkflowJobStartAndEndEvent.class);

    @Override
    protected JAXBContext getJAXBContext() {
        return JAXB_CONTEXT;
    }

    @Override
    protected String baseUri() {
        return BASE_URI;
    }

    @Override
    public WorkflowJobStatus submitWorkflowJobStatus(String jobId, String status) {
        try {
            // For jobId "j1" and status "RUNNING" this requests /{jobId} with {jobId} set to j1
            // and status=RUNNING as a query parameter. A failure goes to handleError and yields
            // null.
            return prepareGet(WORKFLOW_JOB_URI, jobId)
                    .addQueryParameter(QUERY_PARAM_STATUS, status)
                    .accept("application/json").execute(WorkflowJobStatus.class);
        } catch (Exception ex) {
            handleError(ex);
            return null;
        }
    }

    @Override
    public WorkflowJobStartAndEndEvent submitWorkflowJobStartAndEndEvent(String jobId, String nodeId, String status) {
        try {
            return prepareGet(WORKFLOW_JOB_NODE_URI, jobId, nodeId)
                    .addQueryParameter(QUERY_PARAM_STATUS, status)
                    .accept("application/json").execute(WorkflowJobStartAndEndEvent.class);
        } catch (Exception ex) {
            // Any failure here yields null.
            return null;
        }
    }

    @Override
    public boolean submitJobTrackerJobId(String jobId, String jobTrackerJobId) {
        try {
            // Only success matters, so the reply body is not bound. True means the request ran
            // without an exception, and an error becomes false after handleError.
            prepareGet(WORKFLOW_JOB_JOBTRACKER_URI, jobId, jobTrackerJobId)
                    .accept("application/json").execute();
            return true;
        } catch (Exception ex) {
            handleError(ex);
            return false;
        }
    }
}
