/*
 * Command-line step that checks whether any archive input is left to ingest and, if none is,
 * suspends the coordinator that launched the current workflow. processInput must run first: it
 * fills the option fields and builds an IngestionTracker over /exchange/import/<input> on the
 * default file system. doneBecauseNoInputLeft asks the tracker for batch files that match the arc
 * or warc filter. suspendCoord maps the action's job id to its coordinator id through OozieUtils
 * and suspends that coordinator with CoordWorkflow.
 */
package net.alribex.oozie.actions;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.mapred.ArcBulkLoad;
import net.alribex.mapred.ArchiveFileBulkLoad;
import net.alribex.mapred.WarcBulkLoad;
import net.alribex.oozie.CoordWorkflow;
import net.alribex.oozie.OozieUtils;
import net.alribex.utils.IngestionTracker;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.oozie.client.OozieClientException;

public class CheckIfInputToProcess {

	final private static Log LOG = LogFactory.getLog(CheckIfInputToProcess.class); 

	private static String dataset;
	private static String ingestion;
	
	/**
	 * Built in processInput; doneBecauseNoInputLeft needs it to be set first.
	 */
	private IngestionTracker ingestionTracker;	 
	private Configuration config;
	private FileSystem fs;
	
	private String ingestionName;	
	private String inputPath;
	private Path absoluteInputPath;
	private String fileType;
	private String nameNode;
	
	/**
	 * Workflow job id given as -action; suspendCoord finds its parent coordinator from it.
	 */
	private String actionJobId;
	/**
	 * Oozie URL given as -oozie; null or empty falls back to the default URL in OozieUtils and
	 * CoordWorkflow.
	 */
	private String oozie;
	

	 public void processInput(String[] args) throws Exception {

        Option help = new Option("help", "print this message");

        // OptionBuilder holds static state, so each option's calls must finish with create before
        // the next option begins.
        OptionBuilder.withArgName("file type");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("archive file type: warc | arc");
        Option fileOpt = OptionBuilder.create("file");



        OptionBuilder.withArgName("ingestion name");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("ingestion name");
        Option ingestOpt = OptionBuilder.create("ingestion");
        OptionBuilder.withArgName("input path");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("input path");
        Option inputOpt = OptionBuilder.create("input");
        OptionBuilder.withArgName("action id ");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("workflow action id");
        Option actionOpt = OptionBuilder.create("action");
        OptionBuilder.withArgName("oozie address");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("oozie address");
        Option oozieOpt = OptionBuilder.create("oozie");


        // create the options
        Options options = new Options();
        options.addOption(fileOpt);
        options.addOption(help);
        options.addOption(ingestOpt);
        options.addOption(inputOpt);
        options.addOption(oozieOpt);
        options.addOption(actionOpt);
    



        // create the parser
        CommandLineParser parser = new GnuParser();

        // parse the command line arguments
        CommandLine cmd = parser.parse(options, args);

        // -help prints the usage text and exits the JVM with status 1 before any field is set.
        if (cmd.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("HBaseLoad", options);
            System.exit(1);
        }

  

        // An option that is not given leaves its field null. fileType must hold a value before
        // doneBecauseNoInputLeft runs, because that method calls equals on it.
        inputPath = cmd.getOptionValue(inputOpt.getOpt());
        ingestionName = cmd.getOptionValue(ingestOpt.getOpt());
        fileType = cmd.getOptionValue(fileOpt.getOpt());
        actionJobId = cmd.getOptionValue(actionOpt.getOpt());
        oozie = cmd.getOptionValue(oozieOpt.getOpt());
       

        
		// A default Configuration, so fs is whatever file system fs.defaultFS names in the
		// classpath configuration.
		Configuration conf = new Configuration();
		fs = FileSystem.get(conf);
		// inputPath is resolved under /exchange/import/; for example, -input batch1 gives
		// /exchange/import/batch1.
		absoluteInputPath = new Path("/exchange/import/",inputPath);
		ingestionTracker = new IngestionTracker(absoluteInputPath, fs, ingestionName);
		
	}
	public boolean doneBecauseNoInputLeft() throws IOException{
        boolean doneBecauseNoInputLeft = false;
        ArchiveFileBulkLoad archiveLoad;
        // Only the exact strings arc and warc are accepted. The loader chosen here supplies the
        // path filter that decides which files count as input.
        if (fileType.equals("arc")){
            archiveLoad = new ArcBulkLoad();
        }else if (fileType.equals("warc")){
            archiveLoad = new WarcBulkLoad();
        }else{
            throw new RuntimeException("Unrecognized file type " + fileType + ", expecting \"warc\" or \"arc\".");
        }
        try {
            IngestionTracker.BatchList batchList = ingestionTracker.getBatchFiles(archiveLoad.getPathFilter(), Integer.MAX_VALUE);
            List<Path> batchFiles = batchList.getBatchFiles();
            
            // An empty batch means no matching input is left, so the step reports that it is done.
            if (batchFiles.size() == 0){                
                doneBecauseNoInputLeft=true;
                LOG.info("Finished as there is nothing to do.");
                
            }
        } catch (IngestionTracker.OnlyIllegalFilesExceptions e){
            // When the tracker reports that only illegal files remain, the result is also true, so
            // main suspends the coordinator in this case too.
            doneBecauseNoInputLeft=true;
            LOG.error("Only invalid/corrupt files left can't progress");            
        }    
        
        return doneBecauseNoInputLeft;
        
        
    }
        
	/**
	 * Oozie errors and interrupts are logged and not rethrown, so main returns normally even when
	 * the coordinator was not suspended.
	 */
	public void suspendCoord(){
		LOG.info("Trying to suspend the coord job:");
		LOG.info("    action job id: " + actionJobId);
		OozieUtils u = new OozieUtils(oozie);
		String coordJobId;
		try {
			// Gives the part of the job's parent id before '@', so a parent id of the form C@3
			// gives C. It gives null when the job has no parent or the parent id has no '@'.
			coordJobId = u.getCoordIdToJobID(actionJobId);
			// wait before trying to suspend the coord job
			Thread.sleep(100000);
			// A null or empty id means the job has no coordinator parent, so nothing is suspended.
			if (coordJobId!=null && !coordJobId.isEmpty()){
				LOG.info("    the coord job id: " + coordJobId);
				CoordWorkflow coord = new CoordWorkflow(coordJobId,oozie);
				// Retries every 5 seconds, with no limit, until the server reports SUSPENDED. An
				// OozieClientException from suspend ends the loop through the catch below.
				while(!coord.suspend()){
					LOG.warn("    fail to suspend the coord job "+coordJobId + " trying if again... ");
					Thread.sleep(5000);
				}
				LOG.info("    the coord job "+coordJobId + " was suspended.");
			} else{
				LOG.info("    coord job id is empty, probably not ran as en embedded workflow.");
			}
			
		} catch (OozieClientException ex) {
			Logger.getLogger(CheckIfInputToProcess.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InterruptedException ex) {
			Logger.getLogger(CheckIfInputToProcess.class.getName()).log(Level.SEVERE, null, ex);
		}
		
	}
	
	
	
	
	
	/**
	 * The coordinator is suspended only when no usable input is left; otherwise the step ends
	 * without contacting Oozie.
	 */
	public static void main(String[] args) throws Exception {
		CheckIfInputToProcess check = new CheckIfInputToProcess();
		check.processInput(args);
		if(check.doneBecauseNoInputLeft()){
			check.suspendCoord();
		}
		
	

	}	

}
