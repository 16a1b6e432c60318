/*
 * Client for the pipe service REST API. It maps each PipeService call to a path template under the
 * /meta/pipes base reported by baseUri(), and fills the {placeholders} in order from the uuid,
 * jobUuid, fileName or subscriptionUuid arguments. Typed requests and responses go through the
 * inherited helpers (doGetJson, doPostAndGetJson, doDeleteAndGetJson and the others), which use
 * the JAXB context built here from the listed API classes. testPipe and run instead fetch the JSON
 * body as a raw string and map it to a Map or a PipeOutput with a static Jackson ObjectMapper. The
 * job calls take the job id string that startJob returns.
 */
package net.alribex.service.pipe;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import net.alribex.commons.searching.utils.QuerySerializationUtil;
import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.api.SimpleResponse;
import net.alribex.service.pipe.api.OutputContentsType;
import net.alribex.service.pipe.api.OutputFileList;
import net.alribex.service.pipe.api.PipeEvaluationJobId;
import net.alribex.service.pipe.api.PipeEvaluationJobInfo;
import net.alribex.service.pipe.api.PipeEvaluationJobInfoList;
import net.alribex.service.pipe.api.PipeInfo;
import net.alribex.service.pipe.api.PipeInfoList;
import net.alribex.service.pipe.api.PipeOutput;
import net.alribex.service.pipe.api.SubscriptionId;
import net.alribex.service.pipe.api.SubscriptionRequest;

import org.codehaus.jackson.map.ObjectMapper;

public class PipeServiceClient extends AbstractRestJAXBClient implements PipeService {

    public static final String BASE_URI = "/meta/pipes";
    /**
     * Empty, so the pipe collection is addressed at the base path itself, both for listing and for
     * creating pipes.
     */
    public static final String PIPES_URI = "";
    public static final String PIPE_URI = "/{uuid}";
    public static final String PIPE_DATA_URI = "/{uuid}/data";
    public static final String PIPE_TEST_URI = "/{uuid}/test";
    public static final String PIPE_JOBS_URI = "/{uuid}/jobs";
    public static final String PIPE_JOB_URI = "/{uuid}/jobs/{jobUuid}";
    public static final String PIPE_JOB_FILES_URI = "/{uuid}/jobs/{jobUuid}/files";
    public static final String PIPE_JOB_FILE_URI = "/{uuid}/jobs/{jobUuid}/files/{fileName}";
    public static final String PIPE_JOB_REPORT_SUBSCRIPTIONS_URI = "/{uuid}/jobs/{jobUuid}/subscriptions";
    public static final String PIPE_JOB_REPORT_SUBSCRIPTION_URI = "/{uuid}/jobs/{jobUuid}/subscriptions/{subscriptionUuid}";


    /**
     * Every type bound through the JAXB-backed helpers must be registered here;
     * QuerySerializationUtil.CLASSES adds the query serialization types. PipeOutput and the Map
     * returned by testPipe are not in this list; they are decoded with Jackson instead.
     */
    public static final JAXBContext JAXB_CONTEXT = USE(
            PipeInfoList.class,
            PipeInfo.class,
            PipeEvaluationJobId.class,
            PipeEvaluationJobInfo.class,
            PipeEvaluationJobInfoList.class,
            OutputContentsType.class,
            OutputFileList.class,
            SimpleResponse.class,
            SubscriptionId.class,
            SubscriptionRequest.class,
            QuerySerializationUtil.CLASSES
    );

    /**
     * A single mapper is shared by every instance and is used only by deserializeByJackson, for
     * testPipe and run.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    protected JAXBContext getJAXBContext() {
        return JAXB_CONTEXT;
    }

    @Override
    protected String baseUri() {
        return BASE_URI;
    }

    @Override
    public List<PipeInfo> getPipeList(String userName) {
        // query() attaches userName as a query parameter. The pipes are then taken out of the
        // PipeInfoList wrapper the server returns.
        return doGetJson(PipeInfoList.class, PIPES_URI, query("userName", userName)).getPipes();
    }

    @Override
    public PipeInfo getPipeInfo(String uuid) {
        return doGetJson(PipeInfo.class, PIPE_URI, uuid);
    }

    @Override
    public PipeInfo createPipe(PipeInfo pipeInfo) {
        return doPostAndGetJson(PipeInfo.class, PIPES_URI, jsonBody(pipeInfo));
    }

    @Override
    public PipeInfo updatePipe(String uuid, PipeInfo pipeInfo) {
        return doPostAndGetJson(PipeInfo.class, PIPE_URI, uuid, jsonBody(pipeInfo));
    }

    @Override
    public boolean deletePipe(String uuid) {
        // The true result carries no status from the server; it is returned whenever doDelete
        // finishes without throwing.
        doDelete(PIPE_URI, uuid);
        return true;
    }

    //-----------------------------------------------------------------------------
    // Test, Run a pipe etc.
    //-----------------------------------------------------------------------------

    @Override
    public Map testPipe(String uuid, String url, Long timestamp) {
        // The url becomes a query value, so it is encoded first; characters such as ? or & inside
        // it would otherwise split the request query.
        url = urlEncodeValue(url);
        // the JSON body is read as a plain string and mapped with Jackson
        String body = doGet("application/json", String.class, PIPE_TEST_URI, uuid, query("url", url), query("timestamp", timestamp));
        return deserializeByJackson(body, Map.class);
    }

    @Override
    public PipeOutput run(String uuid, Integer rowsToFetch, Long startTime, Long endTime, Integer itemsOfEachSource) {
        String body = doGet("application/json", String.class, PIPE_DATA_URI, uuid, query("rowsToFetch", rowsToFetch), query("startTime", startTime), query("endTime", endTime), query("itemsOfEachSource", itemsOfEachSource));
        return deserializeByJackson(body, PipeOutput.class);
    }

    /**
     * Returns null for a null body. Any parse failure from Jackson is rethrown as an unchecked
     * RuntimeException that wraps the original exception.
     */
    private <T> T deserializeByJackson(String body, Class<T> classToBound) {
        if (body == null)   return null;

        try {
            return (T)mapper.readValue(body, classToBound);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    //-----------------------------------------------------------------------------
    // Evaluation job related
    //-----------------------------------------------------------------------------

    @Override
    public List<PipeEvaluationJobInfo> listJobs(String uuid) {
        PipeEvaluationJobInfoList list = doGetJson(PipeEvaluationJobInfoList.class, PIPE_JOBS_URI, uuid);
        // A null wrapper gives null rather than an empty list, so callers must check for null.
        return (list != null) ? list.getJobs() : null;
    }

    @Override
    public PipeEvaluationJobInfo getJobInfo(String uuid, String jobUuid) {
        return doGetJson(PipeEvaluationJobInfo.class, PIPE_JOB_URI, uuid, jobUuid);
    }

    @Override
    public String startJob(String uuid) {
        PipeEvaluationJobId jobId =  doPostAndGetJson(PipeEvaluationJobId.class, PIPE_JOBS_URI, uuid);
        // The job id is handed back as a string; callers pass that same string as jobUuid to the
        // other job calls.
        return (jobId != null) ? jobId.getJobUuid().toString() : null;
    }

    @Override
    public void cancelJob(String uuid, String jobUuid) {
        // The SimpleResponse body is decoded but discarded, so cancelJob reports nothing beyond
        // returning normally.
        doDeleteAndGetJson(SimpleResponse.class, PIPE_JOB_URI, uuid, jobUuid);
    }

    @Override
    public OutputFileList listOutputFiles(String uuid, String jobUuid) {
        return doGetJson(OutputFileList.class, PIPE_JOB_FILES_URI, uuid, jobUuid);
    }

    @Override
    public InputStream getOutputFile(String uuid, String jobUuid, String fileName) {
        // Asks for application/octet-stream and returns the raw stream without buffering, so the
        // caller reads and closes it.
        return doGetInputStream("application/octet-stream", PIPE_JOB_FILE_URI, uuid, jobUuid, fileName);
    }

    @Override
    public String subscribeJobStatusReport(String uuid, String jobUuid, String httpEndPointUrl, String apiKey, boolean receiveProgressReport) {
        // receiveProgressReport is sent as true or as null, never as false. The callback endpoint
        // and the API key travel in the JSON body as a SubscriptionRequest, and the returned
        // subscription id is turned into a string.
        return doPostAndGetJson(SubscriptionId.class, PIPE_JOB_REPORT_SUBSCRIPTIONS_URI, uuid, jobUuid,
                query("receiveProgressReport", receiveProgressReport ? true : null),
                jsonBody(new SubscriptionRequest(httpEndPointUrl, apiKey))).getSubscriptionUuid().toString();
    }

    @Override
    public void unsubscribeJobStatusReport(String uuid, String jobUuid, String subscriptionUuid) {
        doDeleteAndGetJson(SimpleResponse.class, PIPE_JOB_REPORT_SUBSCRIPTION_URI, uuid, jobUuid, subscriptionUuid);
    }
}
