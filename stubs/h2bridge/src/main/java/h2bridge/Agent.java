package h2bridge;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.RuntimeMXBean;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Stand-in, not platform code: a load-time agent (-javaagent) for every JVM that loads HBase or
 * Elasticsearch.
 * The HBase 0.94 jars on Maven Central are built for Hadoop 1; on Hadoop 2 and Java 17 they
 * break in three places, which this agent adapts as the classes load (the jars stay untouched):
 * <ul>
 * <li>HBase's ClassSize only accepts "1.x" java versions: java.version is set to 1.7.</li>
 * <li>The mapreduce JobContext, TaskAttemptContext, ... are interfaces in Hadoop 2: the
 * invokevirtual calls of org.apache.hadoop.hbase.* on them become invokeinterface.</li>
 * <li>NetUtils.getInputStream(Socket) returns a SocketInputWrapper in Hadoop 2.</li>
 * </ul>
 * It also lets Elasticsearch 0.90 start on Java 17, in every JVM that loads it (nodes and
 * clients): the static initialiser of its JvmInfo calls RuntimeMXBean.getBootClassPath(), which
 * always throws on Java 9+; that call goes to {@link #bootClassPath}, which gives "" then.
 */
public final class Agent {

	private static final Set<String> INTERFACES = new HashSet<String>();

	private static final String JVM_INFO = "org/elasticsearch/monitor/jvm/JvmInfo";

	/**
	 * Replaces RuntimeMXBean.getBootClassPath() in JvmInfo: the boot class path, or "" where the
	 * JVM has none (Java 9+).
	 */
	public static String bootClassPath(RuntimeMXBean runtime) {
		return runtime.isBootClassPathSupported() ? runtime.getBootClassPath() : "";
	}

	public static void premain(String args, Instrumentation inst) {
		String javaVersion = System.getProperty("java.version");
		if (!javaVersion.startsWith("1.")) {
			System.setProperty("java.version.real", javaVersion);
			System.setProperty("java.version", "1.7.0_80");
		}
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		for (String name : new String[] { "JobContext", "TaskAttemptContext", "TaskInputOutputContext", "MapContext",
				"ReduceContext", "Counter", "CounterGroup" }) {
			try {
				if (Class.forName("org.apache.hadoop.mapreduce." + name, false, loader).isInterface()) {
					INTERFACES.add("org/apache/hadoop/mapreduce/" + name);
				}
			} catch (Throwable e) {
				// no Hadoop on this class path: nothing to adapt
			}
		}
		inst.addTransformer(new ClassFileTransformer() {
			public byte[] transform(ClassLoader l, String name, Class<?> c, ProtectionDomain pd, byte[] bytes) {
				if (name == null || !name.equals(JVM_INFO)
						&& (INTERFACES.isEmpty() || !name.startsWith("org/apache/hadoop/hbase/"))) {
					return null;
				}
				try {
					return rewrite(bytes);
				} catch (Throwable e) {
					System.err.println("h2bridge: " + name + ": " + e);
					return null;
				}
			}
		});
	}

	static byte[] rewrite(byte[] bytes) {
		ClassReader reader = new ClassReader(bytes);
		ClassWriter writer = new ClassWriter(reader, 0);
		final boolean[] changed = { false };
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
				return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, sig, exceptions)) {
					@Override
					public void visitMethodInsn(int op, String owner, String name, String desc, boolean itf) {
						if (op == Opcodes.INVOKEVIRTUAL && INTERFACES.contains(owner)) {
							op = Opcodes.INVOKEINTERFACE;
							itf = true;
							changed[0] = true;
						} else if (owner.equals("org/apache/hadoop/net/NetUtils") && name.equals("getInputStream")
								&& desc.endsWith(")Ljava/io/InputStream;")) {
							desc = desc.replace(")Ljava/io/InputStream;", ")Lorg/apache/hadoop/net/SocketInputWrapper;");
							changed[0] = true;
						} else if (owner.equals("java/lang/management/RuntimeMXBean") && name.equals("getBootClassPath")) {
							op = Opcodes.INVOKESTATIC;
							owner = "h2bridge/Agent";
							name = "bootClassPath";
							desc = "(Ljava/lang/management/RuntimeMXBean;)Ljava/lang/String;";
							itf = false;
							changed[0] = true;
						}
						super.visitMethodInsn(op, owner, name, desc, itf);
					}
				};
			}
		}, 0);
		return changed[0] ? writer.toByteArray() : null;
	}
}
