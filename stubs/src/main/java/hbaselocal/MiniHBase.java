package hbaselocal;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Stand-in host, not platform code: starts a standalone HBase (ZooKeeper, one master, one region
 * server) on 127.0.0.1 with the hbase-site.xml of the class path, and runs until it is killed.
 * Stock "HMaster start" would bind ZooKeeper to every address. Started by bin/hbase-local. It
 * lays out the platform's fixed folders on the default file system, as they stand on a cluster
 * before any tool runs.
 */
public class MiniHBase {

	private static final String[] FOLDERS = { "/too_large", "/mapred", "/exchange/import", "/exchange/export", "/datasets",
			"/offline_stats" };

	public static void main(String[] args) {
		try {
			Configuration conf = HBaseConfiguration.create();
			FileSystem fs = FileSystem.get(conf);
			for (String folder : FOLDERS) {
				fs.mkdirs(new Path(folder));
			}
			File zkDir = new File(conf.get("hbase.zookeeper.property.dataDir"));
			zkDir.mkdirs();
			final NIOServerCnxnFactory zk = new NIOServerCnxnFactory();
			zk.configure(new InetSocketAddress("127.0.0.1", conf.getInt("hbase.zookeeper.property.clientPort", 2181)), 300);
			zk.startup(new ZooKeeperServer(zkDir, zkDir, 2000));
			final LocalHBaseCluster cluster = new LocalHBaseCluster(conf, 1, 1);
			cluster.startup();
			HMaster master;
			while ((master = cluster.getActiveMaster()) == null || !master.isInitialized()) {
				Thread.sleep(100);
			}
			HBaseAdmin.checkHBaseAvailable(conf);
			HBaseAdmin admin = new HBaseAdmin(conf);
			admin.listTables();
			admin.close();
			System.out.println("READY HBase on 127.0.0.1, ZooKeeper port " + conf.getInt("hbase.zookeeper.property.clientPort", 2181));
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					cluster.shutdown();
					cluster.join();
					zk.shutdown();
				}
			});
			new CountDownLatch(1).await();
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
