package net.alribex.pipe;

/**
 * Turns one stored item into whatever object the pipe emits.
 */
public interface PipeOutputDataMapper {

	/**
	 * Map one data item to the output format
	 * @param key
	 * @param tileName
	 * @param tile
	 * @return mapped output data item
	 */
    public Object map(String key, String tileName, Object tile);
}
