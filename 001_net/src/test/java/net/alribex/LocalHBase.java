package net.alribex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * HBase for the tests: ZooKeeper, one master and one region server in the test JVM, all on
 * 127.0.0.1, started once for the module's tests and stopped when the JVM ends. Hadoop runs in
 * local mode. The tools read their configuration from the class path: the site files written here
 * are put on the thread's context class loader. Their default file system is a viewfs whose fixed
 * folders (/datasets, /exchange, /mapred, ...) are mounted on folders of the test's own.
 */
public final class LocalHBase {

	/**
	 * Fixed top folders of the tools' file system. Each is mounted on hbase-test/fs followed by
	 * the same path.
	 */
	private static final String[] MOUNTS = { "/datasets", "/exchange", "/mapred", "/too_large", "/offline_stats", "/user", "/recovery" };

	private static Configuration conf;
	private static File dir;

	private LocalHBase() {
	}

	/** The folder that stands in for "/" of the tools' file system. */
	public static File root() throws Exception {
		conf();
		return new File(dir, "fs");
	}

	/**
	 * Synchronized so HBase starts only once even when several threads call first.
	 */
	public static synchronized Configuration conf() throws Exception {
		if (conf == null) {
			dir = new File("hbase-test").getAbsoluteFile();
			// Data of an earlier run is removed before anything starts.
			FileUtils.deleteDirectory(dir);
			// HBaseTestingUtility keeps its region data under ${user.home}/hbase
			FileUtils.deleteDirectory(new File(System.getProperty("user.home"), "hbase"));
			File zkDir = new File(dir, "zk");
			zkDir.mkdirs();
			final NIOServerCnxnFactory zk = new NIOServerCnxnFactory();
			// Port 0 lets the system pick a free port. The site file gets the real port from
			// getLocalPort.
			zk.configure(new InetSocketAddress("127.0.0.1", 0), 100);
			zk.startup(new ZooKeeperServer(zkDir, zkDir, 2000));

			StringBuilder site = new StringBuilder("<configuration>");
			property(site, "hbase.zookeeper.quorum", "127.0.0.1");
			property(site, "hbase.zookeeper.property.clientPort", String.valueOf(zk.getLocalPort()));
			property(site, "hbase.tmp.dir", new File(dir, "tmp").getPath());
			property(site, "hbase.master.ipc.address", "127.0.0.1");
			property(site, "hbase.regionserver.ipc.address", "127.0.0.1");
			// -1 turns off the web UIs of master and region server.
			property(site, "hbase.master.info.port", "-1");
			property(site, "hbase.regionserver.info.port", "-1");
			// The master waits for only the one region server started below.
			property(site, "hbase.master.wait.on.regionservers.maxtostart", "1");
			// the region folders (${user.home}/hbase, see HBaseTestingUtility) as the tools' file system sees them
			property(site, "hbase.rootdir", "/hbase-0.90");
			property(site, "mapreduce.framework.name", "local");
			property(site, "mapreduce.client.completion.pollinterval", "200");
			File tmp = new File(dir, "hadoop");
			property(site, "hadoop.tmp.dir", tmp.getPath());
			File confDir = new File(dir, "conf");
			confDir.mkdirs();
			write(new File(confDir, "hbase-site.xml"), site + "</configuration>");
			StringBuilder core = new StringBuilder("<configuration>");
			property(core, "fs.defaultFS", "viewfs://imtest/");
			// With the cache off, each viewfs lookup builds its mount table from the configuration
			// it is given.
			property(core, "fs.viewfs.impl.disable.cache", "true");
			for (String mount : MOUNTS) {
				File target = new File(dir, "fs" + mount);
				target.mkdirs();
				property(core, "fs.viewfs.mounttable.imtest.link." + mount, target.toURI().toString());
			}
			property(core, "fs.viewfs.mounttable.imtest.link./hbase-0.90",
					new File(System.getProperty("user.home"), "hbase").toURI().toString());
			// Hadoop 2.2's local job runner puts the job's jars (class path) into the distributed
			// cache without their file: scheme, so the top folders of the class path, which also
			// hold hadoop.tmp.dir, are mounted as themselves; so is the temp folder of the tests' files.
			java.util.Set<String> tops = new java.util.TreeSet<String>();
			// Falls back to java.class.path when surefire sets no class path of its own.
			for (String path : (System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
					+ File.pathSeparator + tmp.getPath() + File.pathSeparator + System.getProperty("java.io.tmpdir"))
					.split(File.pathSeparator)) {
				// Keeps the first path element: /home/u/lib/x.jar gives /home. The TreeSet drops
				// repeats.
				tops.add("/" + new File(path).getAbsolutePath().split("/")[1]);
			}
			for (String top : tops) {
				property(core, "fs.viewfs.mounttable.imtest.link." + top, new File(top).toURI().toString());
			}
			write(new File(confDir, "core-site.xml"), core + "</configuration>");

			Configuration serverConf = HBaseConfiguration.create();
			serverConf.addResource(new File(confDir, "core-site.xml").toURI().toURL());
			serverConf.addResource(new File(confDir, "hbase-site.xml").toURI().toURL());
			// The cluster itself writes to the local file system directly, not through the viewfs
			// mounts.
			serverConf.set("fs.defaultFS", "file:///");
			final HBaseTestingUtility util = new HBaseTestingUtility(serverConf);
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
			// Configurations created later on this thread, and on threads it starts, find the site
			// files through this loader.
			Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { confDir.toURI().toURL() },
					LocalHBase.class.getClassLoader()));
			// Created only after the loader is set, so it reads the site files.
			conf = HBaseConfiguration.create();
		}
		return conf;
	}

	private static void property(StringBuilder site, String name, String value) {
		site.append("<property><name>").append(name).append("</name><value>").append(value).append("</value></property>");
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** What a tool run printed, and its exit status (0 when it returned from main). */
	public static class Run {
		public String out;
		public int status;
	}

	/**
	 * Runs a tool's main against this HBase as bin/im would, and returns what it printed on
	 * standard output; a System.exit of the tool ends the run with that status. The main runs in a
	 * thread group of its own, whose REST clients must be closed when it returns: their I/O threads
	 * are no daemons and would keep bin/im's JVM alive.
	 */
	@SuppressWarnings("removal")
	public static Run run(final String mainClass, final String... args) throws Exception {
		// HBase is started first, so the tool's thread inherits the class loader holding the site
		// files.
		conf();
		Run run = new Run();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream out = System.out;
		SecurityManager manager = System.getSecurityManager();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		// Every permission is granted but exit. ExitException is an Error, so a tool catching
		// Exception does not swallow it.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new ExitException(status);
			}
		});
		final Throwable[] thrown = new Throwable[1];
		ThreadGroup tool = new ThreadGroup(mainClass);
		try {
			Thread main = new Thread(tool, new Runnable() {
				public void run() {
					try {
						// The cast passes args as main's single argument instead of spreading it
						// as varargs.
						Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
					} catch (InvocationTargetException e) {
						thrown[0] = e.getCause();
					} catch (Exception e) {
						thrown[0] = e;
					}
				}
			}, "main");
			main.start();
			main.join();
		} finally {
			// Restored in finally so later tests print to the console and may exit again.
			System.setSecurityManager(manager);
			System.setOut(out);
		}
		run.out = buffer.toString("UTF-8");
		// The captured output is also echoed to the real standard output.
		out.print(run.out);
		// ExitException is tested before Error because it is one.
		if (thrown[0] instanceof ExitException) {
			run.status = ((ExitException) thrown[0]).status;
		} else if (thrown[0] instanceof Error) {
			throw (Error) thrown[0];
		} else if (thrown[0] != null) {
			throw (Exception) thrown[0];
		} else {
			// One extra slot, since enumerate drops threads that don't fit. Threads are only
			// checked when main returned normally.
			Thread[] threads = new Thread[tool.activeCount() + 1];
			for (int i = tool.enumerate(threads) - 1; i >= 0; i--) {
				if (threads[i].getName().startsWith("New I/O boss")) {
					throw new AssertionError(mainClass + " left a REST client open:\n" + run.out);
				}
			}
		}
		return run;
	}

	private static class ExitException extends Error {
		private static final long serialVersionUID = 1L;
		final int status;

		ExitException(int status) {
			super("exit " + status);
			this.status = status;
		}
	}
}
