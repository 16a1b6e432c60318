/*
 * Helpers for the last steps of an HBase bulk-load job: reporting the finished job's id to a
 * job-monitoring REST service, bulk-loading generated HFiles under an impersonated HBASE_USER, and
 * removing the job's output directory. The REST endpoint and workflow id come from the job
 * Configuration under the two key constants. Nothing is sent unless both are non-empty.
 * canDoSomethingAsProxyUser runs a no-op under the same impersonation, so callers can check that
 * it is allowed before attempting the load.
 */
package net.alribex.utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.service.jobmonitoring.JobMonitoringServiceClient;
import net.alribex.utils.stats.JobOfflineStats;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.security.UserGroupInformation;

public class LoadRelatedUtils {

    /**
     * Configuration key for the REST root URI; when it is unset or empty, no report is made.
     */
    public static String LOAD_REST_ENDPOINT_REF="hbaseload.restendpoint";
    public static String LOAD_OOZIEID_REF="hbaseload.ooziewfid";
    /**
     * Account used for impersonation and for the permission change before deletion.
     */
    public static String HBASE_USER = "hbase"; 

    private static final Log LOG = LogFactory.getLog(LoadRelatedUtils.class);

    /**
     * Submits the pair "workflow id to Hadoop job id" through the monitoring client. A null pair
     * leaves the job null, and then the literal string "null" is submitted in its place. URI and
     * runtime errors are logged and not rethrown.
     */
    public static void reportRestResults(Configuration conf, Pair<Job, JobOfflineStats> pair) {
        
        Job job = pair != null ? pair.getFirst() : null;
        JobOfflineStats jos = pair != null ? pair.getSecond() : null;
        
        // Defaulting to an empty string lets the checks below use isEmpty without null tests.
        String restApiPoint = conf.get(LOAD_REST_ENDPOINT_REF, "");
        String oozieJobId = conf.get(LOAD_OOZIEID_REF, "");
        
        if (!restApiPoint.isEmpty()) {
            LOG.info("Reporting job results (counters) to REST api: " + restApiPoint);
            
            if (!oozieJobId.isEmpty()) {
                JobMonitoringServiceClient jmsc = new JobMonitoringServiceClient();
                try {
                    jmsc.setRestApiRootUri(restApiPoint);

                    if (job != null) {
                        jmsc.submitJobTrackerJobId(oozieJobId, job.getJobID().toString());                                                
                    } else {
                        jmsc.submitJobTrackerJobId(oozieJobId, "null");                        
                        LOG.error("Job result cannot be reported, Job is null.");
                    }
                } catch (URISyntaxException ex) {
                    LOG.fatal(ex.getLocalizedMessage(), ex);
                } catch (RuntimeException ex) {
                    LOG.fatal(ex.getLocalizedMessage(), ex);
                }
            } else {
                // An endpoint with no workflow id only logs; no request is made.
                LOG.error("REST api defined: " + restApiPoint+" but oozieWfId is empty.");
            }
        }        
    }
    
    /**
     * Builds a proxy user for HBASE_USER on top of the login user and runs an action that only
     * prints a line. Any exception, such as impersonation being refused or login failing, is
     * logged through java.util.logging and yields false.
     */
    public static boolean canDoSomethingAsProxyUser() {

        try {
        
            LOG.info("Trying to do incremental load as user: " + HBASE_USER);

            UserGroupInformation ugi = UserGroupInformation.createProxyUser(HBASE_USER,
                    UserGroupInformation.getLoginUser());

            final Void doAs = ugi.doAs(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws Exception {
                    System.out.println("Testing proxy user.");
                    return null;
                }
            });        
        } catch (Exception ex) {
            Logger.getLogger(LoadRelatedUtils.class.getName()).log(Level.SEVERE, "Failed test of PROXY mode.", ex);
            return false;
        }
        return true;
    }
    
    /**
     * Runs LoadIncrementalHFiles.doBulkLoad inside doAs, so the HFiles under outputDir are moved
     * into the table's regions as HBASE_USER. Failures propagate: doAs rethrows IOException,
     * InterruptedException and unchecked exceptions, and wraps any other checked exception.
     */
    public static void doHBaseIncrementalLoadUsingProxyUser(final Configuration conf, 
            final Path outputDir, final HTable table) throws IOException, InterruptedException {
    
        LOG.info("Trying to do incremental load as user: " + HBASE_USER);

        UserGroupInformation ugi = UserGroupInformation.createProxyUser(HBASE_USER,
         UserGroupInformation.getLoginUser());
        
        final Void doAs = ugi.doAs(new PrivilegedExceptionAction<Void>() {
           @Override
            public Void run() throws Exception {
                LoadIncrementalHFiles l = new LoadIncrementalHFiles(conf);
                l.doBulkLoad(outputDir, table);
                return null;
            }
        });        
    }
    
    /**
     * Deletes outputPath recursively if it exists, and does nothing otherwise. With
     * asProxyHdfsUser, it first tries, as HBASE_USER, to open up permissions on the tree so the
     * caller's delete can remove files written by that user.
     */
    public static void doDeleteOfOutputDir(final FileSystem fs,
            final Path outputPath, boolean asProxyHdfsUser) throws IOException, InterruptedException {

        if (fs.exists(outputPath)) {

            if (asProxyHdfsUser) {
                
                
                LOG.info("Deleting output dir as proxy: " + HBASE_USER);

                // createRemoteUser makes a user with no credentials and no real user, so the
                // realUser line below prints null.
                UserGroupInformation ugi = UserGroupInformation.createRemoteUser(HBASE_USER);

                System.out.println("userName: " + ugi.getUserName());
                System.out.println("realUser: " + ugi.getRealUser());
                System.out.println("ugi:" + ugi);
                
                try {
                    final Void doAs = ugi.doAs(new PrivilegedExceptionAction<Void>() {
                        @Override
                        public Void run() throws Exception {
                            // The FileSystem is fetched inside doAs so that its calls run as
                            // HBASE_USER; the fs passed in stays bound to the caller.
                            HdfsDir dir = new HdfsDir(FileSystem.get(fs.getConf()), outputPath);
                            // Passes rwx for owner, group and others (777) to the recursive
                            // setter.
                            dir.setPermissionsRecursiveSafe(new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL));
                            return null;
                        }
                    });
                } catch(Exception ex) {
                    // we ignore exceptions here! either it works or it does not...
                } finally {
                    // Runs whether or not the permission change worked; an IOException from the
                    // delete itself is not swallowed.
                    fs.delete(outputPath, true);
                }

            } else {
                fs.delete(outputPath, true);
            }

            
        }
    }

}
