/*
 * Wraps a single Oozie workflow job with configure, kill, suspend and status calls keyed by jobId,
 * which comes from a constructor or from the inherited submit. Unlike CoordWorkflow, kill first
 * checks whether the job has already ended. It treats FAILED, KILLED and SUCCEEDED all as a
 * finished kill.
 */
package net.alribex.oozie;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.oozie.client.OozieClientException;
import org.apache.oozie.client.WorkflowJob;

public class IterationWorkflow extends OozieWorkflow {

    WorkflowJob workflowInfo;

    public IterationWorkflow() {
        connectToClient();
    }

    public IterationWorkflow(String jobId) {
        this.jobId = jobId;
        connectToClient();
    }

    public IterationWorkflow(String jobId, String oozie) {
        super();
        this.jobId = jobId;
        connectToClient(oozie);
    }

    /**
     * Sets the workflow application path key rather than the coordinator one. readConfiguration
     * then adds job.properties from appPath, using the file system that config resolves to.
     */
    public void configureWorkflow(String appPath, Configuration config) {
        conf = oozieClient.createConfiguration();
        conf.setProperty("oozie.wf.application.path", appPath);
        readConfiguration(appPath, config);
    }

    public boolean kill() throws OozieClientException {
        WorkflowJob.Status before = oozieClient.getJobInfo(jobId).getStatus();
        // A job already in a final state is reported as killed without sending a kill request; for
        // example, a SUCCEEDED job returns true here.
        if (before == WorkflowJob.Status.FAILED || before == WorkflowJob.Status.KILLED || before == WorkflowJob.Status.SUCCEEDED) {
            System.out.println("Status of job " + jobId + " is already " + before);
            return true;
        } else {
            System.out.println("Killing " + jobId);
            System.out.println("Status before:" + before);
            oozieClient.kill(jobId);
            WorkflowJob.Status after = oozieClient.getJobInfo(jobId).getStatus();
            System.out.println("Status after:" + after);
            // Any final state counts as success, so a job that ended on its own between the two
            // reads still returns true.
            return after == WorkflowJob.Status.FAILED || after == WorkflowJob.Status.KILLED || after == WorkflowJob.Status.SUCCEEDED;
        }
    }
    
    /**
     * Stores the fetched info in workflowInfo as well as returning it.
     */
    public WorkflowJob readJobInfo() throws OozieClientException{
        workflowInfo = oozieClient.getJobInfo(jobId);
        return workflowInfo;
    }
    
    public WorkflowJob.Status getStatus() throws OozieClientException{
        return oozieClient.getJobInfo(jobId).getStatus();
    }

    public boolean suspend() throws OozieClientException {
        oozieClient.suspend(jobId);
        // True only if the status read right after the request is SUSPENDED.
        return getStatus().equals(WorkflowJob.Status.SUSPENDED);
    }

    public static void main(String[] args) throws OozieClientException, InterruptedException, IOException {
        IterationWorkflow w = new IterationWorkflow();
        Configuration conf = new Configuration();
        // fs.defaultFS is set so that FileSystem.get inside readConfiguration resolves to this
        // HDFS namenode.
        conf.set("fs.defaultFS", "hdfs://cluster.example:9300");
        w.configureWorkflow("hdfs://cluster.example:9300/user/hue/oozie/workspaces/_httpfs_-oozie-1", conf);
        System.out.println(w.getJobId());

    }
}
