package net.alribex.textmining.tokenizers;

/**
 * Pairs a token's text with its type; both fields stay null when built with the no-argument
 * constructor and filled later through the setters.
 */
public class Token {

	private String value;
	private TokenType type;

	public Token() {
	}

	public Token(String value, TokenType type) {
		this();
		this.value = value;
		this.type = type;
	}

	/**
	 * Null fields print as "null", e.g. "null (null)" for a token built with the no-argument
	 * constructor.
	 */
	public String toString() {
		return value + " (" + type + ")";
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(TokenType type) {
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public TokenType getType() {
		return type;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
}
