/*
 * Declares pipe management by uuid: listing pipes for a user, reading, creating, updating and
 * deleting them, testing one against a URL, running one synchronously over a time window, and
 * handling evaluation jobs. A job is started on a pipe and identified by the returned job uuid,
 * which later calls use to read status, cancel, list and download output files, and subscribe an
 * HTTP endpoint to status reports, removed again with the returned subscription uuid.
 */
package net.alribex.service.pipe;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import net.alribex.service.Service;
import net.alribex.service.pipe.api.OutputFileList;
import net.alribex.service.pipe.api.PipeEvaluationJobInfo;
import net.alribex.service.pipe.api.PipeInfo;
import net.alribex.service.pipe.api.PipeOutput;

public interface PipeService extends Service {

    public List<PipeInfo> getPipeList(String userName);
    public PipeInfo getPipeInfo(String uuid);
    public PipeInfo createPipe(PipeInfo pipe);
    public PipeInfo updatePipe(String pipeUuid, PipeInfo pipe);
    public boolean deletePipe(String pipeUuid);
   
    //Pipe test

    public Map testPipe(String pipeUuid, String url, Long timestamp);

    //Synchronous pipe run

    public PipeOutput run(String pipeUuid, Integer rowsToFetch, Long startTime, Long endTime, Integer itemsOfEachSource);

    //Pipe -> Jobs

    public List<PipeEvaluationJobInfo> listJobs(String pipeUuid);
    public PipeEvaluationJobInfo getJobInfo(String pipeUuid, String jobUuid);
    public String startJob(String pipeUuid);
    public void cancelJob(String pipeUuid, String jobUuid);

    //Job -> OutputFiles from the pipe service


    public OutputFileList listOutputFiles(String pipeUuid, String jobUuid);
    public InputStream getOutputFile(String pipeUuid, String jobUuid, String fileName);

    //Job-> subscriptions items of the Pipe main service

    public String subscribeJobStatusReport(String pipeUuid, String jobUuid, String httpEndPointUrl, String apiKey, boolean progressReport);
    public void unsubscribeJobStatusReport(String pipeUuid, String jobUuid, String subscriptionUuid);

}
