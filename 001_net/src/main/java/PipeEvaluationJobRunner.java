/*
 * Submits a pipe evaluation MapReduce job from the command line. It parses the options and points
 * four REST service clients at the same API root with shared credentials. It then fetches the pipe
 * description, the info for each agent the pipe lists, the cluster's Hadoop settings, the
 * collection's index settings and its URL canonicalization rules. The clients are closed before
 * the job is built, and the fetched settings are layered into an empty Configuration.
 * PipeEvaluationJob.create assembles the job, which is submitted without waiting for it to finish.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.alribex.mapred.output.AbstractWarcOutputFormat;
import net.alribex.pipe.DefaultPipeOutputDataMapper;
import net.alribex.pipe.mapred.PipeEvaluationJob;
import net.alribex.service.APICredentials;
import net.alribex.service.api.HadoopConf;
import net.alribex.service.cluster.ClusterServiceClient;
import net.alribex.service.collection.CollectionServiceClient;
import net.alribex.service.pipe.AgentServiceClient;
import net.alribex.service.pipe.PipeServiceClient;
import net.alribex.service.pipe.api.AgentInfo;
import net.alribex.service.pipe.api.PipeInfo;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobPriority;
import org.apache.hadoop.mapreduce.Job;

public class PipeEvaluationJobRunner {
    public static final String OUTPUT_DIR_PREFIX = "testPipeEvaluate/";
    public static final String JOB_NAME_PREFIX = "testPipeEvaluate-";

    /**
     * One credential pair is shared by all four service clients below.
     */
    private static final APICredentials API_CREDENTIALS =
            new APICredentials("YOUR_API_KEY", "YOUR_API_SECRET");

    public static void main(String[] args) throws Exception {
        Options options = new Options();
        options.addOption("r", true, "REST API root");
        options.addOption("u", true, "UUID of pipe to execute");
        options.addOption("n", true, "Number of reduce tasks (default: 10)");
        // The help text lists every OutputFileType constant, which is also the exact spelling -t
        // must use.
        options.addOption("t", true, "File type to output in " + Arrays.asList(PipeEvaluationJob.OutputFileType.values()));
        options.addOption("c", true, "Compression type (none, gzip or gzip_heritrix)");
        options.addOption("s", true, "Size (in bytes) to split output WARC file");
        options.addOption("h", false, "Show this help");

        CommandLine cl = (new GnuParser()).parse(options, args);

        // Help prints usage and exits with status 1 before any service call is made.
        if (cl.hasOption("h")) {
            new HelpFormatter().printHelp(PipeEvaluationJob.class.getSimpleName(), options);
            System.exit(1);
        }

        String uuid = cl.getOptionValue("u");
        String apiRoot = cl.getOptionValue("r");
        // Without -n the job is given 10 output files; a non-numeric value throws
        // NumberFormatException here.
        int numFiles = Integer.valueOf(cl.getOptionValue("n", "10"));
        // -t has no default: Enum.valueOf throws NullPointerException when it is absent and
        // IllegalArgumentException for an unknown name.
        PipeEvaluationJob.OutputFileType outputFileType =
                PipeEvaluationJob.OutputFileType.valueOf(cl.getOptionValue("t"));
        AbstractWarcOutputFormat.CompressionType compressionType =
                AbstractWarcOutputFormat.CompressionType.valueOf(
                        cl.getOptionValue("c", AbstractWarcOutputFormat.CompressionType.none.toString()));
        // Without -s the split size is -1, which is passed on unchanged to the job.
        long splitSize = Long.valueOf(cl.getOptionValue("s", String.valueOf(-1L)));
        // Epoch milliseconds keep names distinct per run; e.g. time 123 and uuid ab-cd give
        // testPipeEvaluate-123-ab-cd and the output directory
        // testPipeEvaluate/testPipeEvaluate-123-ab-cd.
        String jobName = JOB_NAME_PREFIX + new Date().getTime() + "-" + uuid;
        String outputDir = OUTPUT_DIR_PREFIX + jobName;

        PipeServiceClient pipeServiceClient = new PipeServiceClient();
        AgentServiceClient agentServiceClient = new AgentServiceClient();
        ClusterServiceClient clusterServiceClient = new ClusterServiceClient();
        CollectionServiceClient collectionServiceClient = new CollectionServiceClient();

        pipeServiceClient.setRestApiRootUri(apiRoot);
        pipeServiceClient.useCredentials(API_CREDENTIALS);
        agentServiceClient.setRestApiRootUri(apiRoot);
        agentServiceClient.useCredentials(API_CREDENTIALS);
        clusterServiceClient.setRestApiRootUri(apiRoot);
        clusterServiceClient.useCredentials(API_CREDENTIALS);
        collectionServiceClient.setRestApiRootUri(apiRoot);
        collectionServiceClient.useCredentials(API_CREDENTIALS);

        PipeInfo pipeInfo = pipeServiceClient.getPipeInfo(uuid);
        // Sized to the agent count and filled in the pipe's own agent order, with one REST lookup
        // per agent.
        List<AgentInfo> agentInfos = new ArrayList<AgentInfo>(pipeInfo.getAgents().size());

        for (PipeInfo.Agent agent : pipeInfo.getAgents()) {
            agentInfos.add(agentServiceClient.getAgentInfo(agent.getAgentName()));
        }

        // The cluster and collection lookups both key on names taken from the pipe, so the pipe
        // must be fetched first.
        HadoopConf clusterConf = clusterServiceClient.getConfiguration(pipeInfo.getClusterName());

        HadoopConf indexConf = collectionServiceClient.getResourcesIndexSettings(
                pipeInfo.getClusterName(), pipeInfo.getCollectionName());

        List<String> rules = collectionServiceClient.getCollectionInfo(
                pipeInfo.getClusterName(), pipeInfo.getCollectionName()).getUrlCanonicalizationRules();
        // the clients' HTTP threads would keep the JVM alive after the job is submitted
        pipeServiceClient.close();
        agentServiceClient.close();
        clusterServiceClient.close();
        collectionServiceClient.close();

        // false skips Hadoop's default resource files, so the job sees only the properties fetched
        // above plus the priority set below.
        Configuration conf = new Configuration(false);

        for (HadoopConf.Property p : clusterConf) {
            conf.set(p.getName(), p.getValue());
        }

        // Applied after the cluster settings, so an index property with the same name overrides
        // the cluster's value.
        for (HadoopConf.Property p : indexConf) {
            conf.set(p.getName(), p.getValue());
        }

        // Set last, so HIGH priority wins even if either fetched configuration names this key.
        conf.set("mapred.job.priority", JobPriority.HIGH.toString());

        // Hyphens are stripped for file names: testPipeEvaluate-123-ab-cd becomes
        // testPipeEvaluate123abcd.
        String outputFilePrefix = jobName.replaceAll("-", "");
        Job job = PipeEvaluationJob.create(conf, jobName, pipeInfo, agentInfos,
                DefaultPipeOutputDataMapper.class, rules, numFiles, outputFilePrefix, outputFileType,
                compressionType, splitSize, outputDir);

        // submit returns once the job is handed to the cluster; the runner prints the job ID and
        // ends without waiting for completion.
        job.submit();

        System.out.println("Pipe evaluation job was successfully submitted.");
        System.out.println("ID: " + job.getJobID().toString());
    }
}
