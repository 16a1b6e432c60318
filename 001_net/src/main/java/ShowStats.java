/*
 * Reads offline job statistics kept under a Hadoop base statistics directory, then prints,
 * aggregates, deletes or cleans them, depending on the command line. main loads core-site.xml into
 * a shared Configuration and sets a default base directory. It then calls processInput, which
 * turns the arguments into static mode flags and parameters and may override that directory.
 * OfflineStatUtil is built only after that, so it sees the final directory. The name-range,
 * time-range and collection modes fill jobsStats and aggregatedStats, and a common block at the
 * end of main prints them.
 */
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.alribex.utils.stats.JobOfflineStats;
import net.alribex.utils.stats.OfflineStatUtil;
import net.alribex.utils.stats.OfflineStats;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/*--
command line tool for showing stats
--*/
public class ShowStats {
 	/**
 	 * Shared between main and processInput; main must create it before processInput runs, because
 	 * processInput writes the -sd directory into it.
 	 */
 	static Configuration conf ;

	/**
	 * Job directory name for the single-job mode; set from -job.
	 */
	static String paramJobName ;

	/**
	 * Bounds of the job-name range; both are set together, and only when -js and -je are both
	 * given.
	 */
	private static String startJobName;
	private static String endJobName;	

	/**
	 * Parsed from -tss and -tse as longs and passed unchanged, with ingestionName, to
	 * getOfflineStatsFromTo.
	 */
	static long startJobTSStart ;
	static long startJobTSEnd ;
	/**
	 * Used by the time-range, collection and delete modes; in time-range mode it is null when
	 * -ingestion is absent.
	 */
	static String ingestionName ;

	/**
	 * Mode flags; processInput sets at most one of them, because its checks form a single else-if
	 * chain, and it exits when none matches.
	 */
	static boolean showJob = false ;
	static boolean showJobInRange = false ;
	static boolean showInTimeRange = false ;
	static boolean showForCollection = false ;
	static boolean deleteOption = false ;
	private static boolean cleanOption = false;

	/**
	 * Set in main's mode branch; the two result fields are read again by the printing block at the
	 * end of main.
	 */
	static OfflineStatUtil statUtil;	
	static List<JobOfflineStats> jobsStats; 
	static OfflineStats aggregatedStats;


	public static void main(String[] args) throws IOException, ParseException  {
		conf = new Configuration();
		String hadoopConf = "/etc/hadoop/conf/core-site.xml";
		conf.addResource(new Path(hadoopConf));
		// Default base directory; processInput runs after this line, so an -sd value replaces it.
		conf.set("mapred.imr.basestatdir", "/offline_stats/");

		processInput(args);
		
		// Created after processInput so that it reads the possibly overridden base directory.
		statUtil = new OfflineStatUtil(conf);
		if(showJob) {
			System.out.println("Reading offline job stat: "+paramJobName) ;
			// Prints the job's own counters, then the detailed stats that getDetailedStats builds
			// from the configuration.
			JobOfflineStats jos = statUtil.readJobStat(paramJobName, true);
			jos.outCounters() ;
			System.out.println("------------") ;
			OfflineStats toss = jos.getDetailedStats(conf);
			toss.outCounters() ;
			System.out.println("::::::::::::::::::::") ;
			
		} else if (showJobInRange) {
			System.out.println("getting offline stats for jobs in interval: "+startJobName+" : "+endJobName);
			jobsStats = statUtil.getOfflineStatsForNameRange(startJobName, endJobName);
			aggregatedStats = statUtil.aggregateStats(jobsStats);
			
		} else if (showInTimeRange) {
			System.out.println("getting offline stats for jobs in interval: "+startJobTSStart+" : "+startJobTSEnd);
			jobsStats = statUtil.getOfflineStatsFromTo(ingestionName, startJobTSStart, startJobTSEnd);
			aggregatedStats = statUtil.aggregateStats(jobsStats);
			
		} else if (showForCollection) {
			System.out.println("Getting offline stats for ingestion "+ingestionName);
			jobsStats = statUtil.getStatsForIngestion(ingestionName);
			aggregatedStats = statUtil.aggregateStatsForIngestion(ingestionName);
			
		} else if (deleteOption) {
			System.out.println("Delete statistics for ingestion "+ingestionName);
			// Reads every known job and deletes stat files only for jobs that belong to the
			// ingestion; an IOException on one job is printed and the loop moves on.
			List<String> jobNames = statUtil.getListOfJobNames();
			for (String jobName:jobNames) {
				try {
					JobOfflineStats jobStat = statUtil.readJobStat(jobName);
					if (jobStat.isForIngestion(ingestionName)) {
						System.out.println("Delete job "+jobName);
						jobStat.deleteStatFiles(conf);
					}
				} catch (IOException ex) {
					System.out.println("Cannot access job file for job " + jobName);
				}
			}
		} else if (cleanOption) {
			// Adds up the file counts returned for each job; a job that throws prints its stack
			// trace and adds nothing, so the total covers only the jobs that succeeded.
			List<String> jobNames = statUtil.getListOfJobNames();
			long numDeletedFiles = 0;
			for (String job: jobNames) {	
				try {
					JobOfflineStats jobStat = statUtil.readJobStat(job, true);
					numDeletedFiles += jobStat.deleteNonAggregateStatFiles(conf);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}		
			System.out.println("Clean " + numDeletedFiles + " files.");
		}
		
		// Only these three modes assign jobsStats and aggregatedStats; in the other modes both
		// stay null, so this guard keeps them from being read.
		if (showForCollection || showJobInRange || showInTimeRange) {
			for (JobOfflineStats jobStat: jobsStats) {
				System.out.println("Job "+jobStat.getJobName()+" for collection "+jobStat.getCollectionName()+" finished at "+new Date(jobStat.getEndTime())+" nb of resources "+jobStat.getNbOfResources()) ;		
			}
			System.out.println("------------") ;
			String[] hidePrefixes = new String[] {"mapred.imr.taskfilename.", "pld."};
			
			// The curve is printed through the map's own toString.
			Map<Long,Long> curve = aggregatedStats.getIngestionCurve() ;
			System.out.println("Ingestion curve : "+curve+"\n------------");
		}
	
		// Runs after every mode, including delete and clean.
		statUtil.tracker.outProgressAll(true) ;
	}	
	
	
	/**
	 * Builds the option set, parses it with GnuParser and maps it to one mode. Checks run in a
	 * fixed order: job, js+je, tss+tse, ingestion, delete, clean. For example, "-ingestion X -tss
	 * 1 -tse 2" selects the time-range mode and not the collection mode. "-js a" given without -je
	 * falls through to the later checks.
	 */
	public static void processInput(String[] args) throws ParseException, IOException {
		Options options = new Options();
		
		// OptionBuilder keeps its settings in static state until create is called, so each group
		// of builder calls must end with create before the next option begins.
		OptionBuilder.withArgName("Help");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Command line help");
		OptionBuilder.create( "help" );
		
		OptionBuilder.withArgName( "directory name" );
		OptionBuilder.hasArg() ;
		OptionBuilder.withDescription( "job directory name" );
		Option job = OptionBuilder.create( "job" );

		OptionBuilder.withArgName( "stat dir" );
		OptionBuilder.hasArg() ;
		OptionBuilder.withDescription( "offline stats base dir" );
		Option sd = OptionBuilder.create( "sd" );

		OptionBuilder.withArgName( "ingestion name" );
		OptionBuilder.hasArg() ;
		OptionBuilder.withDescription( "ingestion name (id)" );
		Option ingestion = OptionBuilder.create( "ingestion" );
		
		OptionBuilder.withArgName( "ingestion name" );
		OptionBuilder.hasArg() ;
		OptionBuilder.withDescription( "Delete stats for an ingestion" );
		Option delete = OptionBuilder.create( "delete" );

		OptionBuilder.withArgName( "job name start" );
		OptionBuilder.hasArg() ;
		OptionBuilder.withDescription( "job dir name Start" );
		Option jobStart = OptionBuilder.create( "js" );		

		OptionBuilder.withArgName( "job name end" );
		OptionBuilder.hasArg() ;
		OptionBuilder.withDescription( "job dir name End" );
		Option jobEnd = OptionBuilder.create( "je" );
		
		OptionBuilder.withArgName( "job stats" );
		OptionBuilder.hasArg() ;
		OptionBuilder.withDescription( "job timestamp start" );
		Option jobTSStart = OptionBuilder.create( "tss" );
		
		OptionBuilder.withArgName( "job stats" );
		OptionBuilder.hasArg() ;
		OptionBuilder.withDescription( "job timestamp end" );
		Option jobTSEnd = OptionBuilder.create( "tse" );
			
		
		// No hasArg call, so -clean is a plain flag that takes no value.
		OptionBuilder.withDescription("create aggregate file and clean mapper files");
		Option clean = OptionBuilder.create( "clean" );
		
		
		options.addOption(job) ;
		options.addOption(sd) ;		
		options.addOption(ingestion) ;	
		options.addOption(delete) ;
		
		options.addOption(jobStart) ;
		options.addOption(jobEnd) ;

		options.addOption(jobTSStart) ;
		options.addOption(jobTSEnd) ;

		options.addOption(clean);

		CommandLineParser parser = new GnuParser();
		CommandLine cmd = parser.parse(options,args);
		// Prints usage and exits with status 1.
		if ( cmd.hasOption("help") ){
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "ShowStats", options );
			System.exit(1);	
		}

		if ( cmd.hasOption("sd") ){
			System.out.println("Read statistics from " + cmd.getOptionValue("sd") );
			// Replaces the default base directory that main set before calling this method.
			conf.set("mapred.imr.basestatdir", cmd.getOptionValue("sd")); 
		}

		if ( cmd.hasOption("job") ){
			showJob = true;
			paramJobName = cmd.getOptionValue("job" , "") ;
		}
		else if ( cmd.hasOption("js") && cmd.hasOption("je")){
			showJobInRange = true ;
			startJobName = cmd.getOptionValue("js") ;
			endJobName = cmd.getOptionValue("je") ;			
		}
		else if ( cmd.hasOption("tss") && cmd.hasOption("tse")) {
			showInTimeRange = true ;
			// Long.parseLong throws NumberFormatException on non-numeric text, which ends the
			// program; for example, "-tss 1000 -tse 2000" gives 1000 and 2000.
			startJobTSStart = Long.parseLong(cmd.getOptionValue("tss"));
			startJobTSEnd = Long.parseLong(cmd.getOptionValue("tse"));
			ingestionName = cmd.getOptionValue("ingestion") ;
		}
		else if ( cmd.hasOption("ingestion") ) {
			showForCollection = true ;	
			ingestionName = cmd.getOptionValue("ingestion") ;			
		}
		else if (cmd.hasOption("delete")) {
			deleteOption=true ;
			ingestionName = cmd.getOptionValue("delete") ;			
		} else if (cmd.hasOption("clean")) {
			cleanOption = true ;
		} else {
			// No recognised mode: prints usage and exits with status 1.
			System.out.println("Invalid command line options") ;
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "ShowStats", options );
			System.exit(1);										
		}
		
	}
}
