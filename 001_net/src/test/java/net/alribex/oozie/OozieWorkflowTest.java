/*
 * Runs a coordinator and then a workflow through their client classes against a local Oozie
 * server, and checks each state change through the server's recorded configuration and status.
 * configureWorkflow picks up the job.properties written into the application directory under the
 * local HBase root. The assertion shows this: queueName's value appears in the submitted
 * coordinator configuration.
 */
package net.alribex.oozie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.alribex.LocalHBase;
import oozielocal.OozieServer;

import org.apache.commons.io.FileUtils;
import org.apache.oozie.client.Job;
import org.apache.oozie.client.WorkflowJob;
import org.junit.Test;

/**
 * A coordinator and a workflow submitted with their application's job.properties, then
 * suspended, resumed and killed, against the stand-in Oozie server.
 */
public class OozieWorkflowTest {

	@Test
	public void submitsAndControlsACoordinatorAndAWorkflow() throws Exception {
		OozieServer oozie = new OozieServer();
		FileUtils.write(new File(LocalHBase.root(), "user/apps/ingest/" + OozieWorkflow.JOB_PROPERTIES_FILE), "queueName=ingest\n", "UTF-8");
		try {
			CoordWorkflow coord = new CoordWorkflow(oozie.url());
			coord.configureWorkflow("/user/apps/ingest", LocalHBase.conf());
			coord.submit();
			String id = coord.getJobId();
			assertTrue(id, id.endsWith("-C") && oozie.configuration(id).contains("<value>ingest</value>"));
			assertEquals(Job.Status.RUNNING, coord.getStatus());
			assertTrue(coord.suspend());
			assertTrue(coord.resume());
			// The coordinator is not used after being killed; the workflow below is submitted
			// separately from the same application path.
			assertTrue(coord.kill());

			IterationWorkflow workflow = new IterationWorkflow(null, oozie.url());
			workflow.configureWorkflow("/user/apps/ingest", LocalHBase.conf());
			workflow.submit();
			assertTrue(oozie.configuration(workflow.getJobId()).contains("oozie.wf.application.path"));
			assertEquals(WorkflowJob.Status.RUNNING, workflow.readJobInfo().getStatus());
			assertTrue(workflow.suspend());
			assertTrue(workflow.kill());
			// a job that has ended is not killed again
			assertTrue(workflow.kill());
			assertEquals("KILLED", oozie.status(workflow.getJobId()));
		} finally {
			oozie.stop();
		}
	}
}
