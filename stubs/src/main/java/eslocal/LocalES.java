package eslocal;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.elasticsearch.plugin.analysis.icu.AnalysisICUPlugin;

/**
 * Stand-in host, not platform code: one Elasticsearch 0.90 node on 127.0.0.1:9300 (where
 * ElasticSearchUtil connects) and HTTP on 127.0.0.1:9200 (where elasticsearch-hadoop reads),
 * cluster "local", with the icu_folding filter of the servers.
 * The tests start it in their JVM (data in a temporary folder, deleted when the JVM ends);
 * bin/es-local runs main, which keeps its data in the folder it is given and runs until killed.
 */
public final class LocalES {

	public static final String CLUSTER = "local";

	private static Node node;

	private LocalES() {
	}

	/** Starts the node once, with its data in a temporary folder. */
	public static synchronized void start() throws Exception {
		if (node == null) {
			start(Files.createTempDirectory("es").toFile(), true);
		}
	}

	private static void start(final File home, final boolean temporary) {
		node = NodeBuilder.nodeBuilder().clusterName(CLUSTER).settings(ImmutableSettings.settingsBuilder()
				.put("path.home", home.getPath()).put("path.data", new File(home, "data").getPath())
				.put("network.host", "127.0.0.1").put("transport.tcp.port", 9300).put("http.port", 9200)
				.put("discovery.zen.ping.multicast.enabled", false).put("discovery.zen.ping.timeout", "200ms")
				.put("plugin.types", AnalysisICUPlugin.class.getName())).node();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				node.close();
				if (temporary) {
					FileUtils.deleteQuietly(home);
				}
			}
		});
	}

	/** LocalES [dataDir]: runs the node until the process is killed (default folder /tmp/implatform-es). */
	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "/tmp/implatform-es"), false);
		System.out.println("READY Elasticsearch node on 127.0.0.1:9300 (HTTP 9200), cluster " + CLUSTER);
		new CountDownLatch(1).await();
	}
}
