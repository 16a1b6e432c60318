package net.alribex;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * HBase for the tests: ZooKeeper, one master and one region server in the test JVM, all on
 * 127.0.0.1, started once for the module's tests and stopped when the JVM ends. Hadoop runs in
 * local mode on the local file system.
 */
public final class LocalHBase {

	private static Configuration conf;

	private LocalHBase() {
	}

	public static synchronized Configuration conf() throws Exception {
		if (conf == null) {
			Configuration c = HBaseConfiguration.create();
			File dir = new File("hbase-test").getAbsoluteFile();
			c.set("hbase.rootdir", new File(dir, "root").toURI().toString());
			c.set("hbase.tmp.dir", new File(dir, "tmp").getPath());
			c.set("hadoop.tmp.dir", new File(dir, "hadoop").getPath());
			c.set("hbase.zookeeper.quorum", "127.0.0.1");
			c.set("hbase.master.ipc.address", "127.0.0.1");
			c.set("hbase.regionserver.ipc.address", "127.0.0.1");
			c.setInt("hbase.master.info.port", -1);
			c.setInt("hbase.regionserver.info.port", -1);
			c.setInt("hbase.master.wait.on.regionservers.maxtostart", 1);
			c.set("mapreduce.framework.name", "local");
			c.setInt("mapreduce.client.completion.pollinterval", 200);
			c.set("fs.defaultFS", "file:///");
			File zkDir = new File(dir, "zk");
			zkDir.mkdirs();
			final NIOServerCnxnFactory zk = new NIOServerCnxnFactory();
			zk.configure(new InetSocketAddress("127.0.0.1", 0), 100);
			zk.startup(new ZooKeeperServer(zkDir, zkDir, 2000));
			c.setInt("hbase.zookeeper.property.clientPort", zk.getLocalPort());
			final HBaseTestingUtility util = new HBaseTestingUtility(c);
			util.startMiniHBaseCluster(1, 1);
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						util.shutdownMiniHBaseCluster();
					} catch (Exception e) {
						// the JVM ends anyway
					}
					zk.shutdown();
				}
			});
			conf = util.getConfiguration();
		}
		return conf;
	}
}
