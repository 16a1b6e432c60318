/*
 * Wraps an Oozie coordinator job. The job is configured from an HDFS application path, submitted
 * through the inherited submit, and then suspended, resumed or killed by jobId. Each control call
 * checks the job's status again on the Oozie server. The jobId comes from a constructor for an
 * existing coordinator, or from submit. configureWorkflow must run before submit, because submit
 * needs the properties it builds.
 */
package net.alribex.oozie;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.conf.Configuration;
import org.apache.oozie.client.CoordinatorJob;
import org.apache.oozie.client.Job;
import org.apache.oozie.client.OozieClientException;

public class CoordWorkflow extends OozieWorkflow {

	/**
	 * Cached coordinator info that readCoordJobInfo refreshes; suspend reloads it after its
	 * request so the status it checks is current.
	 */
	CoordinatorJob coordJobInfo;

	public CoordWorkflow() {
		connectToClient();
	}


	public CoordWorkflow(String oozie) {
		super();
		// A null or empty oozie URL falls back to OozieUtils.DEFAULT_OOZIE inside connectToClient.
		connectToClient(oozie);
	}


	public CoordWorkflow(String jobId, String oozie) {
		this.jobId = jobId;
		connectToClient(oozie);
	}
	

	/**
	 * Builds a fresh property set from the client and points it at the coordinator application.
	 * readConfiguration then loads job.properties from appPath into it, so any key in that file
	 * with the same name replaces the path set here.
	 */
	public void configureWorkflow(String appPath, Configuration config){
		conf = oozieClient.createConfiguration();		
		conf.setProperty("oozie.coord.application.path", appPath);
		readConfiguration(appPath,config);
	}

	
	public void readCoordJobInfo() throws OozieClientException {
		coordJobInfo = oozieClient.getCoordJobInfo(jobId);
	}

	
	/**
	 * Suspend the coord corresponding to the jobId
	 * @return true if successfully suspended and false otherwise.
	 * @throws OozieClientException
	 */
	public boolean suspend() throws OozieClientException{
		oozieClient.suspend(jobId);		
		readCoordJobInfo();
		// The status is read after the suspend request, so true means the server already reports
		// SUSPENDED; CheckIfInputToProcess retries while this returns false.
		return coordJobInfo.getStatus().equals(Job.Status.SUSPENDED);
		
	}
	
	public Job.Status getStatus() throws OozieClientException{
		return oozieClient.getCoordJobInfo(jobId).getStatus();
	}

	
	/**
	 * Kill the coord corresponding to the jobId
	 * @return true if successfully killed and false otherwise.
	 * @throws OozieClientException
	 */
	public boolean kill() throws OozieClientException {
        System.out.println("Killing " + jobId);
        System.out.println("Status before:" +getStatus());
        oozieClient.kill(jobId);
        System.out.println("Status after:" +getStatus()); 
		// Each getStatus call is a new server request, so this check can differ from the status
		// printed just above.
		return getStatus()==Job.Status.KILLED;
	}

	/**
	 * Resume a suspended coord corresponding to the jobId
	 * @return true if successfully resumed and false otherwise.
	 * @throws OozieClientException
	 */
	public boolean resume() throws OozieClientException {
		
        System.out.println("Running " + jobId);
        System.out.println("Status before:" + getStatus());
        oozieClient.resume(jobId) ;
        System.out.println("Status after:" + getStatus());
        // Only RUNNING counts as resumed; any other status read right after the request gives
        // false.
        return getStatus()==Job.Status.RUNNING;
	}

	
	
	public static void main(String[] args) {
		String hdfsAppPath ="hdfs://cluster.example:9400/workspace/apps/mini/integration1";
		CoordWorkflow c = new CoordWorkflow();
		// The one-argument form uses a default Hadoop Configuration to locate job.properties under
		// the path.
		c.configureWorkflow(hdfsAppPath);
		try {
			c.submit();
			String coordJobId = c.getJobId();
			System.out.println(coordJobId);
			
		} catch (OozieClientException ex) {
			Logger.getLogger(CoordWorkflow.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InterruptedException ex) {
			Logger.getLogger(CoordWorkflow.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(CoordWorkflow.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

}
