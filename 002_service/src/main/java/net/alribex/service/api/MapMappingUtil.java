package net.alribex.service.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to convert a String map into a list of key/value entries and back, because JAXB
 * cannot bind a Map directly. Null maps to null both ways.
 * <p>
 * JAXB fills a list property by taking the list from the getter, clearing it and adding to it,
 * without calling the setter again. The list made by {@link #toList(Map)} therefore writes
 * through to its map, so a non-null map is filled on unmarshalling.
 */
public class MapMappingUtil {

	private MapMappingUtil() {
	}

	public static List<Entry> toList(Map<String, String> map) {
		if (map == null)
			return null;
		// The returned list is tied to map, so entries added during unmarshalling land in map.
		return new MapEntryList(map);
	}

	/**
	 * Keeps the order of the list; on a repeated key the last entry wins.
	 */
	public static Map<String, String> toMap(List<Entry> list) {
		if (list == null)
			return null;
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Entry e : list)
			map.put(e.key, e.value);
		return map;
	}

	/**
	 * The entries of a map; adding and clearing also change the map.
	 */
	@SuppressWarnings("serial")
	private static class MapEntryList extends ArrayList<Entry> {
		private final Map<String, String> map;

		MapEntryList(Map<String, String> map) {
			this.map = map;
			for (Map.Entry<String, String> e : map.entrySet())
				super.add(new Entry(e.getKey(), e.getValue()));
		}

		@Override
		public boolean add(Entry e) {
			// The map is written first; a repeated key replaces its map value while the list keeps
			// both entries.
			map.put(e.key, e.value);
			return super.add(e);
		}

		@Override
		public void clear() {
			// Clearing the map as well lets unmarshalled entries replace the old ones instead of
			// merging with them.
			map.clear();
			super.clear();
		}
	}

	/**
	 * One key/value pair of a map.
	 */
	public static class Entry {
		public String key;
		public String value;

		public Entry() {
		}

		public Entry(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}
}
