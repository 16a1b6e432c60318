package net.alribex.utils;

import net.alribex.IMConfiguration;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;

/** 
 * Utility class for HBase
 */
public class HBaseUtils {
	
	/**
	 * Returns a simple configuration for HBase without mapred settings.
	 *   
	 * @return
	 */
	public static Configuration getSimpleConf() {

		Configuration conf = new Configuration();
		return getSimpleConf(conf);
	}

	/**
	 * Applies simple HBase settings (without mapred settings) to the given configuration.
	 *   
	 * @return
	 */
	public static Configuration getSimpleConf(Configuration conf) {

		// The timeout value is in milliseconds: 120000 ms is two minutes.
		conf.set("zookeeper.session.timeout", "120000");

		// With a 10000 ms pause and 30 retries, a client can keep retrying for several minutes
		// before it fails.
		conf.set("hbase.client.pause", "10000");

		conf.set("hbase.client.retries.number", "30");
		

		// The cluster endpoints depend only on the JVM's user.name property.
		if (System.getProperty("user.name").equals("jdoe") 
				|| System.getProperty("user.name").equals("mapred")
				|| System.getProperty("user.name").equals("asmith")
		) {
			
			// the HBase master host
			conf.set("hbase.master", "hbase-main.example");
			// the HBase's zookeeper quorum
			conf.set("hbase.zookeeper.quorum", "hbase-main.example");
			// the client port on the zookeeper
			conf.set("hbase.zookeeper.property.clientPort", "2181");
			
			// the default file system address
			conf.set("fs.default.name", "hdfs://hbase-main.example:9400"); 
			
		} else {
			
			// the HBase master host
			conf.set("hbase.master", "hbase-alt.example");
			// the hbase's zookeeper quorum
			conf.set("hbase.zookeeper.quorum", "203.0.113.76,203.0.113.67,203.0.113.69");
			// the client port on the zookeeper
			conf.set("hbase.zookeeper.property.clientPort", "38222");

			// the default file system address
			conf.set("fs.default.name", "hdfs://hbase-alt.example:9400"); 
		}

		return conf;
	}
	
	 public static HColumnDescriptor getDefaultColumnDescriptor(final String familyName) {
		 // Families not named below get 2 MB blocks: "meta" 256 KB, "content" 5 MB, "webgraph" 2
		 // MB.
		 int defaultBlockSize = 2097152;
		 if ("meta".equals(familyName)) {
			 defaultBlockSize = 262144;
		 } else if ("content".equals(familyName)) {
			 defaultBlockSize = 5242880;
		 } else if ("webgraph".equals(familyName)) {
			 defaultBlockSize = 2097152;
		 }
		 return getDefaultColumnDescriptor(familyName, defaultBlockSize);
	 }
	 
	 public static HColumnDescriptor getDefaultColumnDescriptor(String familyName, int defaultBlockSize) {
		 // Up to 100000 versions are kept unless the caller says otherwise.
		 return getDefaultColumnDescriptor(familyName, defaultBlockSize, 100000);
	 }
	 
	 public static HColumnDescriptor getDefaultColumnDescriptor(String familyName, int defaultBlockSize, int maxVersion) {
		 HColumnDescriptor hColumnDescriptor = new HColumnDescriptor(familyName);
		 hColumnDescriptor.setBlocksize(defaultBlockSize);
		 // Both regular and compaction compression use the same default algorithm.
		 hColumnDescriptor.setCompactionCompressionType(IMConfiguration.getDefaultHFileCompressionAlgorithm());
		 hColumnDescriptor.setCompressionType(IMConfiguration.getDefaultHFileCompressionAlgorithm());
		 hColumnDescriptor.setMaxVersions(maxVersion);
		 return hColumnDescriptor;
	 }
}
