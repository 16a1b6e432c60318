/*
 * Runs SyncSourceDBRuntime twice against a one-datanode MiniDFSCluster and a MetaServices stub
 * that answers the cluster description, its configuration and the two jar paths. The first run
 * must put both jars into /lib under their synced names. The second run follows a change of only
 * the server jar path, and must rewrite only the server copy. The unchanged modification time of
 * the platform copy shows it was not rewritten.
 */
package net.alribex.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Test;

import restlocal.MetaServices;

/**
 * SyncSourceDBRuntime copies the jars that the sources runtime service names into the lib
 * folder of the cluster's HDFS (a mini HDFS here: the local file system keeps no checksums).
 */
public class SyncSourceDBRuntimeTest {

	private static void write(FileSystem fs, String path, String text) throws Exception {
		// The overwrite flag lets later writes to the same path replace the old content.
		FSDataOutputStream out = fs.create(new Path(path), true);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private static String read(FileSystem fs, String path) throws Exception {
		return IOUtils.toString(fs.open(new Path(path)), "UTF-8");
	}

	@Test
	public void copiesTheJarsWhoseChecksumsDifferAndLeavesTheOthers() throws Exception {
		Configuration conf = new Configuration();
		// Keeps the mini cluster's storage under the build's target folder.
		conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File("target/minidfs").getAbsolutePath());
		MiniDFSCluster hdfs = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
		MetaServices services = new MetaServices();
		try {
			FileSystem fs = hdfs.getFileSystem();
			write(fs, "/jars/platform-1.jar", "platform 1");
			write(fs, "/jars/server-1.jar", "server 1");
			fs.mkdirs(new Path("/lib"));
			// The cluster entry names the stub itself as contentAccessServer, and the conf entry
			// gives the mini cluster's URI as fs.defaultFS.
			services.put("/meta/clusters/c", "{\"name\":\"c\",\"contentAccessServer\":\"" + services.uri() + "\"}");
			services.put("/meta/clusters/c/conf", "{\"property\":[{\"name\":\"fs.defaultFS\",\"value\":\"" + fs.getUri() + "\"}]}");
			services.put("/runtime/c/platformJar", "/jars/platform-1.jar");
			services.put("/runtime/c/serverJar", "/jars/server-1.jar");
			String[] args = { "-libPath", "/lib", "-cluster", "c", "-dashboard", services.uri(), "-credentials", "k:s" };
			SyncSourceDBRuntime.main(args);
			assertEquals("platform 1", read(fs, "/lib/IMPlatform_synced.jar"));
			assertEquals("server 1", read(fs, "/lib/SourceDB_synced.jar"));
			// Saved so that the second run can be checked to leave the platform copy untouched.
			long copied = fs.getFileStatus(new Path("/lib/IMPlatform_synced.jar")).getModificationTime();

			// a new server jar: only that one is copied again
			write(fs, "/jars/server-2.jar", "server 2");
			services.put("/runtime/c/serverJar", "/jars/server-2.jar");
			// A short pause so that a rewrite of the platform copy would carry a later
			// modification time than the saved one.
			Thread.sleep(10);
			SyncSourceDBRuntime.main(args);
			assertEquals(copied, fs.getFileStatus(new Path("/lib/IMPlatform_synced.jar")).getModificationTime());
			assertEquals("server 2", read(fs, "/lib/SourceDB_synced.jar"));
		} finally {
			// Stops the stub and the cluster even when an assertion fails.
			services.close();
			hdfs.shutdown();
		}
	}
}
