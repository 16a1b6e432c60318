package net.alribex.oozie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.alribex.LocalHBase;
import net.alribex.oozie.actions.CheckIfInputToProcess;
import oozielocal.OozieServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Oozie action that suspends the ingestion coordinator once no input is left, against the
 * stand-in Oozie server.
 */
public class CheckIfInputToProcessTest {

	private static final String COORD = "0000001-000000000000000-oozie-oozi-C";
	private static final String WF = "0000002-000000000000000-oozie-oozi-W";

	private OozieServer oozie;
	private File input;

	@Before
	public void setUp() throws Exception {
		oozie = new OozieServer();
		oozie.addCoordinator(COORD);
		// The workflow is registered as action 3 of the coordinator; getCoordIdToJobID must map it
		// back to COORD.
		oozie.addWorkflow(WF, COORD + "@3");
		// nanoTime gives each run its own input directory under the shared local root.
		input = new File(LocalHBase.root(), "exchange/import/oozie-" + System.nanoTime());
		FileUtils.write(new File(input, "a.warc.gz"), "x", "UTF-8");
	}

	@After
	public void tearDown() {
		oozie.stop();
	}

	private String[] args() {
		// -input gets only the directory's name; the directory itself sits under exchange/import.
		return new String[] { "-file", "warc", "-ingestion", "ing1", "-input", input.getName(), "-action", WF, "-oozie",
				oozie.url() };
	}

	@Test
	public void inputLeftKeepsCoordinatorRunning() throws Exception {
		LocalHBase.run("net.alribex.oozie.actions.CheckIfInputToProcess", args());
		// The check creates the audit_log directory when it is missing.
		assertTrue(new File(input, "audit_log").isDirectory());
		assertEquals("RUNNING", oozie.status(COORD));
	}

	/**
	 * main waits a fixed 100 s in suspendCoord before suspending, too long for a test: this runs
	 * the check as main does, then the two calls suspendCoord makes after its wait.
	 */
	@Test
	public void noValidInputLeftSuspendsCoordinator() throws Exception {
		// A COMPLETED audit entry for ingestion ing1 lists the only input file, so no input is
		// left to process.
		FileUtils.write(new File(input, "audit_log/ing1_0_COMPLETED"), "a.warc.gz\n", "UTF-8");
		CheckIfInputToProcess check = new CheckIfInputToProcess();
		check.processInput(args());
		assertTrue(check.doneBecauseNoInputLeft());
		String coord = new OozieUtils(oozie.url()).getCoordIdToJobID(WF);
		assertEquals(COORD, coord);
		assertTrue(new CoordWorkflow(coord, oozie.url()).suspend());
		assertEquals("SUSPENDED", oozie.status(COORD));
	}
}
