package net.alribex.utils.cld2;

/**
 * A language found by {@link Detector}: its ISO 639-1 code ("en", "fr", "de"), or "un" when the
 * text does not tell its language.
 */
public class Language {

	public final String code;

	/**
	 * Package-private, so instances are made only inside this package.
	 */
	Language(String code) {
		this.code = code;
	}
}
