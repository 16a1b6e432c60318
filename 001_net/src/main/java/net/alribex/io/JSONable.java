package net.alribex.io;

import org.codehaus.jackson.JsonNode;

/**
 * Interface for objects that can be serialized into a JsonNode
 */
public interface JSONable {

	/**
	 * @return The JsonNode representation of the object
	 */
	public JsonNode toJson();

}
