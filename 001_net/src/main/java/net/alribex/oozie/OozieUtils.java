package net.alribex.oozie;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.oozie.client.OozieClient;
import org.apache.oozie.client.OozieClientException;
import org.apache.oozie.client.WorkflowJob;

/**
 * Resolves a workflow job to the coordinator that launched it, using its own Oozie client.
 */
public class OozieUtils {
	
	
	public static String DEFAULT_OOZIE  = "http://cluster.example:11000/oozie";
        public static String DEFAULT_DONE_FILE = "_SUCCESS";
	private OozieClient oozieClient;
	final private static Log LOG = LogFactory.getLog(OozieUtils.class);
		
	public OozieUtils(){
		connectToClient();
	}
	
	public OozieUtils(String oozie){
		connectToClient(oozie);
	}	
	
	 public void connectToClient(){
		oozieClient = new OozieClient(DEFAULT_OOZIE);
		
	}
	
	
	 /**
	  * A null or empty address falls back to DEFAULT_OOZIE.
	  */
	 public void connectToClient(String oozie){
		 if (oozie==null || oozie.isEmpty()){
			 oozie = DEFAULT_OOZIE;
		 }
		oozieClient = new OozieClient(oozie);		
	}
	
	/**
	 * Gets a workflow id get  the corresponding coord job id  
	 * @param jobId: the jobId 
	 * @return the corresponding coord job id or null if it was not launched via a coord-application
	 * @throws OozieClientException 
	 */
	public String getCoordIdToJobID(String jobId) throws OozieClientException{
		WorkflowJob ji = null;
		String parentId=null;
		String coordId=null;
		try {
			// Reads the job's parent id; a job with no parent was not launched via a coordinator,
			// so null is returned.
			while (parentId==null) {
				ji = oozieClient.getJobInfo(jobId);
				parentId = ji.getParentId();
				if (parentId == null) {
					return null;
				}
				Thread.sleep(500);
			}
			// The coordinator id is the part of the parent id before "@"; a parent id with no "@"
			// is treated as not coordinator-launched.
			if (parentId.indexOf("@") == -1) {
				LOG.error("No coordinatorId found for job: " + jobId);
				return null;
			} else {
				coordId = parentId.substring(0, parentId.indexOf("@"));
			}
		} catch (InterruptedException e) {
			// Returns null when interrupted while polling.
			Thread.interrupted();
		}
		return coordId;

	}


	public static void main(String[] args) throws OozieClientException{
		String oozieAddress = "http://cluster.example:11000/oozie";
		OozieUtils u = new OozieUtils(oozieAddress);
		String coordIdToActionID = u.getCoordIdToJobID("0000122-130211110707898-oozie-oozi-W");
		System.out.println(coordIdToActionID);
		CoordWorkflow c = new CoordWorkflow(coordIdToActionID,oozieAddress);
		boolean suspended = c.suspend();
		System.out.println("suspended: " + suspended);
	}

}
