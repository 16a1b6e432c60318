package net.alribex.service.sourcedb.api;

/**
 * State of the lifecycle of a source
 * 
 */
public enum SourceState {
	/** Value when no information available */
	UNKNOWN(0),
	/** Has been first discovered */
	DISCOVERED(1),
	/** Has been confirmed as a valid and stable source */
	STABLE(2),
	/** Source maybe not alive anymore */
	DEAD(3),
	/** Source has been confirmed empty */
	EMPTY(4);

	private final int id;

	SourceState(int id) {
		this.id = id;
	}

	/**
	 * The int value of the state (useful if needed to be mapped in a proper
	 * way).
	 * 
	 * @return The int Value
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the LifeCycle enum of the given int value.
	 * 
	 * @param id
	 *            the int value of the lifecycle status
	 * @return The Enum value of the given int
	 * @throws RuntimeException
	 *             If passed int value does not has a defined state
	 */
	public static SourceState getById(int id) {
		// Linear scan over the few constants; ids need not match ordinal order if new states are
		// added.
		for (SourceState lifeCycle : values()) {
			if (lifeCycle.getId() == id) {
				return lifeCycle;
			}
		}
		// Any id with no matching state, such as -1 or 5, fails here rather than returning
		// UNKNOWN.
		throw new RuntimeException("Invalid id: " + id);
	}
}
