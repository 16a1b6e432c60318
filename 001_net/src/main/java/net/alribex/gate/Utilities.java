package net.alribex.gate;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Helpers for GATE analysis results.
 */
public class Utilities {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	static {
		// Configured once, before any use, so every prettyJson call indents. The shared mapper is
		// never reconfigured.
		MAPPER.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
	}

	/**
	 * Writes an analysis result (maps, lists, strings and numbers) as indented JSON.
	 */
	public static String prettyJson(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (IOException ex) {
			throw new IllegalArgumentException("Cannot write as JSON: " + value, ex);
		}
	}
}
