package net.alribex.oozie;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.utils.HdfsFile;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.oozie.client.OozieClient;
import org.apache.oozie.client.OozieClientException;

/**
 * Base class for Oozie job submission. Subclasses build conf in configureWorkflow, and submit()
 * stores the id the server returns.
 */
abstract public class OozieWorkflow {

	Properties conf;
	protected String jobId;
	

	protected OozieClient oozieClient;
	
	public static String JOB_PROPERTIES_FILE = "job.properties";
	
	public OozieWorkflow() {
		connectToClient();
	}

	public OozieWorkflow(String jobId) {
		this.jobId = jobId;
		connectToClient();
	}
	
	public OozieWorkflow(String jobId, String oozie) {
		this.jobId = jobId;
		connectToClient(oozie);
	}


	public void connectToClient() {
		oozieClient = new OozieClient(OozieUtils.DEFAULT_OOZIE);

	}
	
	
	 /**
	  * A null or empty address falls back to OozieUtils.DEFAULT_OOZIE.
	  */
	 public void connectToClient(String oozie){
		 if (oozie==null || oozie.isEmpty()){
			 oozie = OozieUtils.DEFAULT_OOZIE;
		 }
		oozieClient = new OozieClient(oozie);		
	}


	/**
	 * Actually submits the job to oozie
        * @throws org.apache.oozie.client.OozieClientException
        * @throws java.lang.InterruptedException
        * @throws java.io.IOException
	 */
	public void submit() throws OozieClientException, InterruptedException, IOException {
		// configureWorkflow must run first, because conf is only created there.
		if (conf == null) {
			throw new IOException("Workflow not configured.");
		}
		// run() submits and starts the job; the returned id replaces any earlier jobId.
		jobId = oozieClient.run(conf);
		System.out.println("Workflow job submitted");

	}

	public void configureWorkflow(String appPath)  {
		configureWorkflow(appPath, new Configuration());
	}
	
	/**
	 * The is the main method that subclasses should override to configure
	 * workflow submission They must use oozieClient to create a configuration.
	 * @param appPath: the hdfs path to the application folder
         * @param config
	 * @see OozieClient#createConfiguration()
	 */
	abstract public void configureWorkflow(String appPath, Configuration config);

        /**
         * To be called at the end of the initialization of configureWorkflow
         * to add properties from the job.properties file
         * @param appPath
         */
	public void readConfiguration(String appPath, Configuration config) {
		try {
			// Configure from propertyFile

			HdfsFile prop = new HdfsFile(FileSystem.get(config), new Path(appPath, JOB_PROPERTIES_FILE));
			System.out.println("Loading properties file.");
			InputStream in = prop.getInputStream();
			// conf must already be created by the subclass, or this load fails. Loaded keys
			// override values set earlier, such as the application path.
			conf.load(in);
			in.close();

		} catch (IOException ex) {
			// Read failures are only logged, so submission goes on with the properties set so far.
			Logger.getLogger(IterationWorkflow.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			// Prints the properties whether or not loading succeeded.
			System.out.println(conf);
		}
	}

	/**
	 * Gets the jobId assigned by oozie
	 * @return the jobId
	 */
	public String getJobId() {
		return jobId;
	}
}
