package net.alribex.utils;

import java.lang.management.ManagementFactory;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;

/**
 * Small helpers shared by the tools, among them the generic "-P key=value" options that every
 * tool copies into its Hadoop configuration.
 */
public class Utils {

	/**
	 * 2^30 bytes, so 1610612736 bytes print as "1.50".
	 */
	private static final double GB = 1024d * 1024d * 1024d;

	/**
	 * The "-P key=value" values as commons-cli collects them (getOptionProperties), as a map.
	 */
	public static Map<String, String> processGenericOpts(Properties props) {
		Map<String, String> opts = new HashMap<String, String>();
		if (props != null) {
			// Only entries with String keys and values are taken, including the defaults of props.
			for (String key : props.stringPropertyNames()) {
				opts.put(key, props.getProperty(key));
			}
		}
		return opts;
	}

	/**
	 * Sets every generic option in the configuration, overriding the site files. No options
	 * (null) leaves it unchanged.
	 */
	public static void setGenericOpts(Configuration conf, Map<String, String> opts) {
		if (opts == null) {
			return;
		}
		for (Map.Entry<String, String> opt : opts.entrySet()) {
			// A later set of the same key wins over the site files and over earlier options.
			conf.set(opt.getKey(), opt.getValue());
		}
	}

	/**
	 * The class bound to the first type parameter of the nearest generic superclass, e.g. String
	 * for a subclass of Row&lt;String&gt;.
	 */
	public static Class<?> getGenericTypeParameter(Class<?> cls) {
		// Type variables are skipped, so with B extends A<String> and A<T> extends Row<T>, B gives
		// String.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			Type type = c.getGenericSuperclass();
			if (type instanceof ParameterizedType) {
				Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
				if (arg instanceof Class) {
					return (Class<?>) arg;
				}
				if (arg instanceof ParameterizedType) {
					// A parameterized argument gives its raw class, e.g. List for List<String>.
					return (Class<?>) ((ParameterizedType) arg).getRawType();
				}
			}
		}
		// Thrown when every superclass is raw or is bound only to type variables.
		throw new IllegalArgumentException("No concrete type parameter bound in the superclasses of " + cls.getName());
	}

	/**
	 * An empty array gives "".
	 */
	public static String combine(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * The process id of this JVM, or its runtime name when that is not "pid@host".
	 */
	public static String getPID() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		int at = name.indexOf('@');
		// Without "@", or with "@" first, the whole runtime name is returned.
		return at > 0 ? name.substring(0, at) : name;
	}

	/**
	 * howMany distinct random indexes in [0, total); all of them when howMany &gt;= total.
	 */
	public static Set<Integer> initRandomRows(int howMany, int total) {
		return initRandomRows(howMany, total, new Random());
	}

	/**
	 * Same as {@link #initRandomRows(int, int)}, repeatable for a given seed.
	 */
	public static Set<Integer> initRandomRows(int howMany, int total, int seed) {
		return initRandomRows(howMany, total, new Random(seed));
	}

	private static Set<Integer> initRandomRows(int howMany, int total, Random random) {
		Set<Integer> rows = new HashSet<Integer>();
		// Capping at total lets the loop end. A zero or negative result returns an empty set
		// without calling nextInt.
		int wanted = Math.min(howMany, total);
		while (rows.size() < wanted) {
			// Duplicates do not grow the set, so drawing continues until wanted distinct indexes
			// are found.
			rows.add(random.nextInt(total));
		}
		return rows;
	}

	/**
	 * Bytes in gigabytes with two decimals, followed by " GB" if withUnit.
	 */
	public static String numberInGB(long bytes, boolean withUnit) {
		// String.format uses the default locale, so the decimal separator may be a comma.
		String gb = String.format("%.2f", bytes / GB);
		return withUnit ? gb + " GB" : gb;
	}

	public static void outArray(String[] array) {
		System.out.println(Arrays.toString(array));
	}

	public static void outArray(int[] array) {
		System.out.println(Arrays.toString(array));
	}
}
