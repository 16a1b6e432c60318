package net.alribex.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import net.alribex.IMConfiguration;
import net.alribex.service.APICredentials;
import net.alribex.service.cluster.ClusterServiceClient;
import net.alribex.service.cluster.api.ClusterInfo;
import net.alribex.service.sources.SourcesRuntimeServiceClient;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the platform and SourceDB server jars into a lib directory on the cluster file system,
 * skipping any copy whose target already has the same checksum.
 */
public class SyncSourceDBRuntime {

    private static final Logger LOG = LoggerFactory.getLogger(SyncSourceDBRuntime.class);
    private final static String PLATFORM_JAR_NAME = "IMPlatform_synced.jar";
    private final static String SOURCES_JAR_NAME = "SourceDB_synced.jar";

    private final Path libPath;
    private final String cluster;
    private final URI dashboardUrl;
    private final APICredentials credentials;

    public SyncSourceDBRuntime(Path libPath, String cluster, URI dashboardUrl, APICredentials credentials) {
        this.libPath = libPath;
        this.cluster = cluster;
        this.dashboardUrl = dashboardUrl;
        this.credentials = credentials;
    }

    /**
     * The file system comes from the cluster configuration the dashboard returns, so libPath and
     * both jar paths resolve against that cluster's file system.
     */
    public void sync() throws IOException, URISyntaxException {
        ClusterServiceClient dashboardClient = new ClusterServiceClient();
        dashboardClient.setRestApiRootUri(dashboardUrl);
        Configuration config = IMConfiguration.create(dashboardClient, cluster);
        FileSystem fs = FileSystem.get(config);

        // Fails before any service call when the lib directory is missing or is a plain file; the
        // directory is never created here.
        if (!fs.exists(libPath) || !fs.isDirectory(libPath)) {
            throw new IllegalArgumentException("Lib path does not exist or is not a directory " + libPath);
        }

        // The runtime service address is the cluster's content access server, which the dashboard
        // reports; only this second client gets the credentials.
        ClusterInfo clusterInfo = dashboardClient.getClusterInfo(cluster);
        SourcesRuntimeServiceClient runtimeClient = new SourcesRuntimeServiceClient();
        runtimeClient.useCredentials(credentials);
        runtimeClient.setRestApiRootUri(new URI(clusterInfo.getContentAccessServer()));

        Path platformJar = new Path(runtimeClient.getPlatformJarPath(cluster));
        Path sourceJar = new Path(runtimeClient.getServerJarPath(cluster));
        // the clients' HTTP threads would keep the JVM alive after the sync
        dashboardClient.close();
        runtimeClient.close();

        // Checksums are read before any copy, so each comparison is against the source as it stood
        // at this point.
        FileChecksum platformChecksum = fs.getFileChecksum(platformJar);
        FileChecksum sourceChecksum = fs.getFileChecksum(sourceJar);
        //check the lib dir
        Path platformJarSynced = new Path(libPath, PLATFORM_JAR_NAME);
        // exists is checked first so a missing target is copied rather than compared; an equal
        // checksum means identical content only when both files report the same checksum kind.
        if (fs.exists(platformJarSynced) && platformChecksum.equals(fs.getFileChecksum(platformJarSynced))) {
            LOG.info(platformJarSynced + " is already up to date");
        } else {
            copyJar(fs, platformJar, platformJarSynced);
        }
        // The two jars are handled independently: an up to date platform jar does not stop the
        // SourceDB jar from being refreshed.
        Path sourceJarSynced = new Path(libPath, SOURCES_JAR_NAME);
        if (fs.exists(sourceJarSynced) && sourceChecksum.equals(fs.getFileChecksum(sourceJarSynced))) {
            LOG.info(sourceJarSynced + " is already up to date");
        } else {
            copyJar(fs, sourceJar, sourceJarSynced);
        }
    }

    /**
     * Overwrites target. The streams are closed only after a successful copy, so a failing copy
     * leaves them open.
     */
    private void copyJar(FileSystem fs, Path source, Path target) throws IOException {
        FSDataInputStream is = fs.open(source);
        FSDataOutputStream os = fs.create(target, true);
        // Copies in 256 KiB chunks, i.e. 262144 bytes.
        IOUtils.copyBytes(is, os, 256 * 1024);
        is.close();
        os.close();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {

        SyncSourceDBRuntime syncer = processInput(args);

        syncer.sync();
    }

    /**
     * Parses the four required options into a syncer; prints usage and exits with status 1 on an
     * unknown option or on -help.
     */
    static SyncSourceDBRuntime processInput(final String[] args) throws Exception {

        OptionBuilder.withArgName("lib path");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("lib path in hdfs");
        OptionBuilder.isRequired();
        Option libPath = OptionBuilder.create("libPath");

        OptionBuilder.withArgName("cluster");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Cluster name");
        OptionBuilder.isRequired();
        Option cluster = OptionBuilder.create("cluster");

        OptionBuilder.withArgName("dashboard");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Dashboard URL to get SourceDB information");
        OptionBuilder.isRequired();
        Option dashboard = OptionBuilder.create("dashboard");

        OptionBuilder.withArgName("credentials");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Credentials for talking with SourceDB");
        OptionBuilder.isRequired();
        Option credentials = OptionBuilder.create("credentials");

        Option help = new Option("help", "print this message");

        // Because all four options are required, parse fails with a missing option error before
        // -help is ever checked, so -help alone does not print usage.
        Options options = new Options();
        options.addOption(cluster);
        options.addOption(libPath);
        options.addOption(dashboard);
        options.addOption(credentials);
        options.addOption(help);

        // create the parser
        CommandLineParser parser = new GnuParser();

        CommandLine cmd = null;

        try {
            cmd = parser.parse(options, args);
        } catch (UnrecognizedOptionException ex) {
            // automatically generate the help statement
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("SyncSourceDBRuntime", options);
            System.exit(1);
        }

        if (cmd.hasOption(help.getOpt())) {

            // automatically generate the help statement
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("SyncSourceDBRuntime", options);
            System.exit(1);
        }

        Path libPathValue = new Path(cmd.getOptionValue(libPath.getOpt()));
        String clusterValue = cmd.getOptionValue(cluster.getOpt());
        URI dashboardUrl = new URI(cmd.getOptionValue(dashboard.getOpt()));
        // Credentials are given as two parts split on every colon; only the first two parts are
        // used, each trimmed, so "id : key" gives "id" and "key". A value without a colon fails on
        // parts[1].
        String[] parts = cmd.getOptionValue(credentials.getOpt()).split(":");
        return new SyncSourceDBRuntime(libPathValue, clusterValue, dashboardUrl, new APICredentials(parts[0].trim(), parts[1].trim()));
    }
}
