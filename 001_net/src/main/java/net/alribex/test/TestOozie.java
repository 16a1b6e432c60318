/*
 * Drives an Oozie server through OozieClient. submitWorkflow starts a workflow and polls it until
 * it leaves RUNNING. submitCoord starts a coordinator and prints its info once, and killJob kills
 * a job by id, printing its status before and after. main only kills one fixed job id.
 */
package net.alribex.test;

import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.oozie.client.OozieClient;
import org.apache.oozie.client.OozieClientException;
import org.apache.oozie.client.WorkflowJob;

/**
 * Test oozie using API
 *
 */ 
public class TestOozie {

    FileSystem fs;

    public TestOozie() throws IOException {
        Configuration conf = new Configuration();
    }

    public void submitWorkflow() throws OozieClientException, InterruptedException, IOException {

        OozieClient wc = new OozieClient("http://oozie-host.example:11000/oozie");
        // createConfiguration gives a Properties object that receives the app path and the
        // workflow parameters; run submits and starts the job and returns its id.
        Properties conf = wc.createConfiguration();
        conf.setProperty(OozieClient.APP_PATH, "hdfs://hdfs-nameservice.example/user/hue/oozie/workspaces/_httpfs_-oozie-1");
        conf.setProperty("source", "warc");
        conf.setProperty("ingestion", "minitest");
        conf.setProperty("input", "minitest");
        conf.setProperty("oozie", "http://oozie-host.example:11000/oozie");
  

        String jobId = wc.run(conf);
        System.out.println("Workflow job submitted");
        
        // wait until the workflow job finishes printing the status every 10 seconds
        while (wc.getJobInfo(jobId).getStatus() == WorkflowJob.Status.RUNNING) {
            System.out.println("Workflow job running ...");
            Thread.sleep(10 * 1000);
        }

        // The loop ends at any status other than RUNNING, such as SUCCEEDED, KILLED or SUSPENDED,
        // and the job info fetched next shows that final state.
        System.out.println("Workflow job completed ...");
        System.out.println(wc.getJobInfo(jobId));

    }
    
    public void submitCoord() throws OozieClientException, InterruptedException, IOException {

        OozieClient wc = new OozieClient("http://oozie-host.example:11000/oozie");
        Properties conf = wc.createConfiguration();
        // COORDINATOR_APP_PATH makes this a coordinator submission; jobTracker, nameNode and
        // wf_application_path go along as job properties.
        conf.setProperty(OozieClient.COORDINATOR_APP_PATH, "hdfs://hdfs-nameservice.example/user/hue/oozie/workspaces/_httpfs_-oozie-2");
        conf.setProperty("jobTracker", "cluster-node.example:9401");
        conf.setProperty("nameNode", "hdfs://cluster-node.example:9400");
        conf.setProperty("wf_application_path", "hdfs://hdfs-nameservice.example/user/hue/oozie/workspaces/_httpfs_-oozie-1");
        conf.setProperty("source", "warc");
        conf.setProperty("ingestion", "minitest");
        conf.setProperty("input", "minitest");
        conf.setProperty("oozie", "http://oozie-host.example:11000/oozie");
        // Oozie substitutes $jobId and $status in this notification URL before calling it when the
        // workflow's status changes.
        conf.setProperty("oozie.wf.workflow.notification.url", "http://localhost:12001/hbaseadmin/api/job/$jobId/_submitStatus/$status");
        conf.setProperty("dashboardrest", "http://localhost:12001/hbaseadmin");
        
        // Nothing waits here, so the info printed next is the job's state right after submission.
        String jobId = wc.run(conf);
        System.out.println("Workflow job submitted");

        System.out.println("Workflow job completed ...");
        System.out.println(wc.getJobInfo(jobId));

    }
    
    public void killJob(String jobId) throws OozieClientException{
        System.out.println("Killing "+jobId);
        OozieClient wc = new OozieClient("http://oozie-host.example:11000/oozie");
        // Each getJobInfo call fetches the current state from the server, so the two lines show
        // the status just before and just after kill returns.
        System.out.println("Status before:"+wc.getJobInfo(jobId).getStatus());
        wc.kill(jobId);
        System.out.println("Status after:"+wc.getJobInfo(jobId).getStatus());
        
    }

    public static void main(String[] args) throws OozieClientException, InterruptedException, IOException {

        TestOozie to = new TestOozie();

        to.killJob("0000170-130325121648316-oozie-oozi-C");

    }
}
