/*
 * Assigns increasing numeric ids to capture strings, stores the mapping as "key:::id" text lines,
 * and derives a capture string from an ARC file name. Ids handed out by the one-argument put
 * continue from the highest id seen so far, and the two-argument put raises that high mark. As a
 * result, after loadFromStream, new keys are numbered past every loaded id. getCaptureString tries
 * four name patterns in a fixed order and falls back to a default. main applies it to a list of
 * names and prints the distinct results and counts.
 */
package net.alribex.utils.migration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * A class that provides unique identifiers for a number of strings. The ids
 * start with 1, so "0" can indicate that there is no identifier.
 * 
 * Also provides logic to parse capture id strings out of ARC file names.
 * 
 */
public class CaptureIdMap implements Map<String, Long> {

	HashMap<String, Long> map = new HashMap<String, Long>();

	// highest id handed out or loaded so far
	long maxId = 0;
	/**
	 * Returned for any name no pattern matches, so all such files share this one capture string.
	 */
	private static final String DEFAULT_CAPTURE = "defaultCapture";

	// regex patterns for different ways ARCs were named
	private static final Matcher IM_PATTERN_A =
			Pattern.compile(
					"^IM_([a-zA-Z]*)_[a-zA-Z0-9]*_[0-9]{6}_([a-zA-Z0-9\\.\\-]*)-[0-9]{14}-[0-9]{5}\\.arc\\.gz")
					.matcher("");

	private static final Matcher IM_PATTERN_B =
			Pattern.compile(
					"^IM_[a-zA-Z]*_[a-zA-Z0-9]*_[0-9]{4}_([0-9]{5})_[a-zA-Z0-9\\.\\-]*-[0-9]{14}-[0-9]{5}\\.arc\\.gz")
					.matcher("");

	private static final Matcher IM_PATTERN_D =
			Pattern.compile(
					"^[a-zA-Z0-9]*-([a-zA-Z0-9]*)\\.([0-9]*\\.)?([a-zA-Z0-9\\.\\-]*)-[0-9]{14}-[0-9]{5}\\.arc\\.gz")
					.matcher("");

	private static final Matcher IM_PATTERN_E =
			Pattern.compile(
					"^([a-zA-Z]*)-[a-zA-Z]*-[0-9]{3}-[0-9]{14}-[0-9]{5}-[a-zA-Z0-9]*\\.arc\\.gz")
					.matcher("");

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	public Long get(Object key) {
		return map.get(key);
	}

	public Long put(String key) {
		// Pre-increment makes the first id on an empty map 1, leaving 0 free to mean "no id".
		return map.put(key, ++maxId);
	}

	@Override
	public Long put(String key, Long value) {
		// Duplicate keys are rejected, and maxId only grows: after loading ids 3 and 7, the next
		// put(key) yields 8.
		if (map.containsKey(key)) {
			throw new IllegalArgumentException("Key is already in the name");
		} else if (value > maxId) {
			maxId = value;
		}
		return map.put(key, value);
	}

	@Override
	public Long remove(Object key) {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public void putAll(Map<? extends String, ? extends Long> m) {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public void clear() {
		map.clear();
		// Resetting the high mark restarts numbering at 1.
		maxId = 0;
	}

	@Override
	public Set<String> keySet() {
		return map.keySet();
	}

	@Override
	public Collection<Long> values() {
		return map.values();
	}

	@Override
	public Set<Entry<String, Long>> entrySet() {
		return map.entrySet();
	}

	public void writeToStream(OutputStream os) throws IOException {
		BufferedWriter writer =
				new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

		for (Entry<String, Long> entry : map.entrySet()) {
			System.out.println(entry.getKey());
			writer.write(entry.getKey());
			writer.write(":::");
			writer.write(String.valueOf(entry.getValue()));
			writer.write('\n');
		}

		writer.flush();
	}

	public static CaptureIdMap loadFromStream(InputStream is)
			throws IOException {
		CaptureIdMap mapping = new CaptureIdMap();

		BufferedReader reader =
				new BufferedReader(new InputStreamReader(is, "UTF-8"));

		String line;
		while ((line = reader.readLine()) != null) {
			// Each line must contain the separator or values[1] throws; a key containing ":::"
			// splits into extra parts and is read back wrongly.
			String[] values = line.split(":::");
			String key = values[0];
			Long value = Long.parseLong(values[1]);

			// Uses the checked put, so a repeated key in the stream throws and maxId ends at the
			// largest loaded id.
			mapping.put(key, value);
		}

		return mapping;
	}

	/**
	 * 
	 * This returns a capture string for the capture the ARC file belongs to.
	 * It tries to match any of the supported file name patterns. If it is not
	 * a supported file name it will return the captureString "defaultCapture".
	 * 
	 */
	public final static String getCaptureString(String fileName) {
		String captureId = null;

		// The matchers are shared and rebound by reset; the first pattern that matches wins. E.g.
		// "IM_ab_c1_123456_host.x-12345678901234-00001.arc.gz" gives "ab_host.x".
		if (IM_PATTERN_A.reset(fileName).matches()) {
			captureId = IM_PATTERN_A.group(1) + "_" + IM_PATTERN_A.group(2);
		} else if (IM_PATTERN_B.reset(fileName).matches()) {
			captureId = IM_PATTERN_B.group(1);
		} else if (IM_PATTERN_D.reset(fileName).matches()) {
			// The optional numeric part is skipped: "crawl-ab.3.host-12345678901234-00001.arc.gz"
			// gives "ab_host".
			captureId = IM_PATTERN_D.group(1) + "_" + IM_PATTERN_D.group(3);
		} else if (IM_PATTERN_E.reset(fileName).matches()) {
			captureId = IM_PATTERN_E.group(1);
		} else {
			// don't have a valid match
			captureId = DEFAULT_CAPTURE;
		}

		return captureId;
	}

	public static void main(String[] args) throws IOException {
		String arcListFile =
				"/home/jdoe/migration/arc_names_from_db_2012-08-01.txt";

		FileInputStream fis = new FileInputStream(arcListFile);

		BufferedReader reader =
				new BufferedReader(new InputStreamReader(fis));

		String fileName;
		HashSet<String> captureStrings = new HashSet<String>();
		int matched = 0;
		while ((fileName = reader.readLine()) != null) {
			String captureString = getCaptureString(fileName);
			if (captureString != null) {
				matched++;
				captureStrings.add(captureString);
			}

		}

		reader.close();

		for (String id : captureStrings) {
			System.out.println(id);
		}

		// Prints the number of distinct capture strings, then the number of names read.
		System.out.println(captureStrings.size());
		System.out.println(matched);
	}

}
