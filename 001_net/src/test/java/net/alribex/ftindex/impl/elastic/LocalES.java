package net.alribex.ftindex.impl.elastic;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.elasticsearch.plugin.analysis.icu.AnalysisICUPlugin;

/**
 * Elasticsearch for the tests: one node in the test JVM on 127.0.0.1:9300 (where ElasticSearchUtil
 * connects), cluster "estest", with the icu_folding filter of the servers, started once and closed
 * when the JVM ends.
 */
public final class LocalES {

	public static final String CLUSTER = "estest";

	private static Node node;

	private LocalES() {
	}

	public static synchronized void start() throws Exception {
		if (node == null) {
			final File home = Files.createTempDirectory("es").toFile();
			node = NodeBuilder.nodeBuilder().clusterName(CLUSTER).settings(ImmutableSettings.settingsBuilder()
					.put("path.home", home.getPath()).put("path.data", new File(home, "data").getPath())
					.put("network.host", "127.0.0.1").put("transport.tcp.port", 9300).put("http.enabled", false)
					.put("discovery.zen.ping.multicast.enabled", false).put("discovery.zen.ping.timeout", "200ms")
					.put("plugin.types", AnalysisICUPlugin.class.getName())).node();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					node.close();
					FileUtils.deleteQuietly(home);
				}
			});
		}
	}
}
