/*
 * Implements PipeService as HTTP calls under /meta/pipes, with paths nested from a pipe to its
 * jobs, a job's files and a job's report subscriptions. Pipe definitions, job ids, job info, file
 * lists and subscription requests travel as JSON through the JAXB context, while test and run
 * replies are fetched as raw JSON text and parsed with Jackson. Job calls pass the pipe uuid first
 * and the job uuid second, matching the {uuid} and {jobUuid} placeholders; startJob and
 * subscribeJobStatusReport return the uuids that later job and unsubscribe calls take.
 */
package net.alribex.service.pipe;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import net.alribex.commons.searching.utils.QuerySerializationUtil;
import net.alribex.service.AbstractRestJAXBClient;
import net.alribex.service.api.SimpleResponce;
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

    public static final String PIPES_URI = "";
    public static final String PIPE_URI = PIPES_URI+"/{uuid}";
    public static final String PIPE_DATA_URI = PIPE_URI+"/data";
    public static final String PIPE_TEST_URI = PIPE_URI+"/test";
    public static final String PIPE_JOBS_URI = PIPE_URI+"/jobs";
    /**
     * This repeats the jobs segment instead of extending PIPE_JOBS_URI, yet both expand to the
     * same /{uuid}/jobs prefix.
     */
    public static final String PIPE_JOB_URI = PIPE_URI+"/jobs/{jobUuid}";
    public static final String PIPE_JOB_FILES_URI = PIPE_JOB_URI+"/files";
    public static final String PIPE_JOB_FILE_URI = PIPE_JOB_URI+"/files/{fileName}";

    public static final String PIPE_JOB_REPORT_SUBSCRIPTIONS_URI = PIPE_JOB_URI+"/subscriptions";
    public static final String PIPE_JOB_REPORT_SUBSCRIPTION_URI = PIPE_JOB_URI+"/subscriptions/{subscriptionUuid}";

    /**
     * QuerySerializationUtil.CLASSES adds that utility's class list to the binding alongside the
     * pipe types.
     */
    public static final JAXBContext JAXB_CONTEXT = USE( PipeInfoList.class, PipeInfo.class, PipeEvaluationJobId.class, PipeEvaluationJobInfo.class, PipeEvaluationJobInfoList.class,
                                                OutputContentsType.class, OutputFileList.class,
                                                SimpleResponce.class,
                                                SubscriptionId.class, SubscriptionRequest.class,
                                                QuerySerializationUtil.CLASSES
                                                );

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
        return doGetJson(PipeInfoList.class, PIPES_URI, query("userName", userName)).getPipes();
    }

    @Override
    public PipeInfo getPipeInfo(String uuid) {
        return doGetJson(PipeInfo.class, PIPE_URI, uuid);
    }

    @Override
    public PipeInfo createPipe(PipeInfo pipe) {
        // Creation and update both post the pipe as a JSON body; update differs only by addressing
        // an existing uuid.
        return doPostAndGetJson(PipeInfo.class, PIPES_URI, jsonBody(pipe));
    }

    @Override
    public PipeInfo updatePipe(String pipeUuid, PipeInfo pipe) {
        return doPostAndGetJson(PipeInfo.class, PIPE_URI, pipeUuid, jsonBody(pipe));
    }

    @Override
    public boolean deletePipe(String pipeUUid) {
        // The result is true whenever doDelete returns without throwing.
        doDelete(PIPE_URI, pipeUUid);
        return true;
    }

    @Override
    public Map testPipe(String pipeUuid, String url, Long timestamp) {
        // The URL is encoded before it becomes a query value, and the raw JSON reply is parsed
        // into an untyped Map.
        url = urlEncodeValue(url);
        String body = doGet("application/json", String.class,
                    PIPE_TEST_URI, pipeUuid,
                    query("url", url), query("timestamp", timestamp)
                );
        return deserializeByJackson(body, Map.class);
    }

    @Override
    public PipeOutput run(String pipeUuid, Integer rowsToFetch, Long startTime, Long endTime, Integer itemsOfEachSource) {
        // The reply is parsed straight into PipeOutput with Jackson instead of going through JAXB.
        String body = doGet("application/json", String.class,
                PIPE_DATA_URI, pipeUuid,
                query("rowsToFetch", rowsToFetch), query("startTime", startTime), query("endTime", endTime),
                query("itemsOfEachSource", itemsOfEachSource)
                );
        return deserializeByJackson(body, PipeOutput.class);
    }

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Returns null for a null body and wraps any parse failure in an unchecked exception.
     */
    private <T> T deserializeByJackson(String body, Class<T> classToBound) {
        if(body==null) {
            return null;
        }
        try {
            return mapper.readValue(body, classToBound);
        }catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }


    @Override
    public List<PipeEvaluationJobInfo> listJobs(String uuid) {
        final PipeEvaluationJobInfoList list = doGetJson(PipeEvaluationJobInfoList.class, PIPE_JOBS_URI, uuid);
        // A null reply gives null, not an empty list.
        return list!=null ? list.getJobs() : null;
    }

    @Override
    public PipeEvaluationJobInfo getJobInfo(String uuid, String jobUuid) {
        return doGetJson(PipeEvaluationJobInfo.class, PIPE_JOB_URI, uuid, jobUuid);
    }

    @Override
    public String startJob(String pipeUuid) {
        // Posting to the jobs path with no body starts a job; the returned id is turned into its
        // string form, or null if the reply is null.
        final PipeEvaluationJobId jobId = doPostAndGetJson(PipeEvaluationJobId.class, PIPE_JOBS_URI, pipeUuid);
        return jobId!=null ? jobId.getJobUuid().toString() : null;
    }

    @Override
    public void cancelJob(String pipeUuid, String jobUuid) {
        // The server's reply is read but not returned, so cancelling gives the caller no result.
        doDeleteAndGetJson(SimpleResponce.class, PIPE_JOB_URI, pipeUuid, jobUuid);
    }

    @Override
    public OutputFileList listOutputFiles(String pipeUuid, String jobUuid) {
        return doGetJson(OutputFileList.class, PIPE_JOB_FILES_URI, pipeUuid, jobUuid);
    }

    @Override
    public InputStream getOutputFile(String pipeUuid, String jobUuid, String fileName) {
        // The file comes back as a stream of raw octets rather than JSON; the caller reads it and
        // should close it.
        return doGetInputStream("application/octet-stream", PIPE_JOB_FILE_URI, pipeUuid, jobUuid, fileName);
    }

    @Override
    public String subscribeJobStatusReport(String pipeUuid, String jobUuid, String httpEndPointUrl, String apiKey, boolean receiveProgressReport) {
        // A false flag is sent as null rather than false; the endpoint URL and API key travel in
        // the JSON body.
        final SubscriptionId subId = doPostAndGetJson(SubscriptionId.class,
                PIPE_JOB_REPORT_SUBSCRIPTIONS_URI, pipeUuid, jobUuid, query("receiveProgressReport", receiveProgressReport?true:null),
                jsonBody(new SubscriptionRequest(httpEndPointUrl, apiKey)));
        return subId.getSubscriptionUuid().toString();
    }

    @Override
    public void unsubscribeJobStatusReport(String pipeUuid, String jobUuid, String subscriptionUuid) {
        doDeleteAndGetJson(SimpleResponce.class,
                PIPE_JOB_REPORT_SUBSCRIPTION_URI, pipeUuid, jobUuid, subscriptionUuid);
    }

}
