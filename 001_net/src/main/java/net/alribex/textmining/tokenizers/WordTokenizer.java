package net.alribex.textmining.tokenizers;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a text into word tokens (letters and digits, with inner apostrophes or hyphens kept, as
 * in "you're" or "e-mail") and punctuation tokens (runs of other non-space characters, such as
 * "?!" or ":)"); whitespace separates tokens and is dropped.
 */
public class WordTokenizer {

	/**
	 * The hyphen or apostrophe must sit between letters or digits: "a--b" gives "a", "--", "b",
	 * and "Hi :) you're" gives "Hi", ":)", "you're".
	 */
	private static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}]+(?:['\u2019\\-][\\p{L}\\p{N}]+)*|[^\\s\\p{L}\\p{N}]+");

	private Matcher matcher;

	public void setText(String text) {
		// Setting a text starts over at its beginning; the matcher keeps its position between
		// calls.
		matcher = TOKEN.matcher(text);
	}

	/**
	 * @return the next token, or null at the end of the text
	 * @throws IOException when no text was set
	 */
	public Token nextToken() throws IOException {
		if (matcher == null) {
			throw new IOException("No text to tokenize");
		}
		if (!matcher.find()) {
			return null;
		}
		String value = matcher.group();
		// The punctuation alternative of TOKEN excludes letters and digits, so its matches never
		// start with one.
		TokenType type = Character.isLetterOrDigit(value.codePointAt(0)) ? TokenType.WORD : TokenType.PUNCTUATION;
		return new Token(value, type);
	}
}
