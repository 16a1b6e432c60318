package net.alribex.utils.cld2;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.base.Optional;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObjectFactory;

/**
 * Language detection with the calls of the CLD2 bindings, handed on to the n-gram detector of
 * com.optimaize.languagedetector, whose language profiles ship in its jar. The profiles are
 * loaded once per JVM, on the first newInstance().
 */
public class Detector {

	private static final Logger LOG = LoggerFactory.getLogger(Detector.class);
	private static final Charset UTF8 = Charset.forName("UTF-8");
	// CLD2's answer when the text does not tell its language (empty, too short, no letters)
	private static final Language UNKNOWN = new Language("un");
	// CLD2 reports at most three languages in a summary
	private static final int SUMMARY_SIZE = 3;
	/**
	 * (?is) matches the tags in any case and across lines. Whole script and style blocks go first;
	 * removing the tags alone would leave their code in the text.
	 */
	private static final Pattern SCRIPT_OR_STYLE = Pattern.compile("(?is)<(script|style)\\b.*?</\\1\\s*>");
	/**
	 * The comment alternative is tried first at "<!--", so a '>' inside a comment does not end the
	 * match.
	 */
	private static final Pattern TAG_OR_COMMENT = Pattern.compile("(?s)<!--.*?-->|<[^>]*>");

	/**
	 * Shared by all instances and built once in loadProfiles.
	 */
	private static LanguageDetector languageDetector;

	private final TextObjectFactory textFactory = CommonTextObjectFactories.forDetectingOnLargeText();

	/**
	 * The languages of a text, most likely first; never empty (UNKNOWN alone when nothing is found).
	 */
	public static class Summary {
		public final Language[] languages;

		Summary(Language[] languages) {
			this.languages = languages;
		}
	}

	private Detector() {
	}

	public static Detector newInstance() {
		loadProfiles();
		return new Detector();
	}

	private static synchronized void loadProfiles() {
		// Later calls return at once. If loading failed, the field stays null and the next
		// newInstance tries again.
		if (languageDetector != null)
			return;
		try {
			long start = System.currentTimeMillis();
			languageDetector = LanguageDetectorBuilder.create(NgramExtractors.standard())
					.withProfiles(new LanguageProfileReader().readAll()).build();
			LOG.info("Language profiles loaded in " + (System.currentTimeMillis() - start) + " ms");
		} catch (IOException e) {
			// Wrapped as unchecked so that newInstance declares no exception.
			throw new IllegalStateException("Cannot load the language profiles", e);
		}
	}

	/**
	 * @param text UTF-8 bytes
	 * @see #detect(String, boolean, boolean)
	 */
	public Language detect(byte[] text, boolean isPlainText, boolean bestEffort) {
		// Malformed UTF-8 sequences are decoded as replacement characters, not rejected.
		return detect(new String(text, UTF8), isPlainText, bestEffort);
	}

	/**
	 * @param isPlainText false for HTML: scripts, styles, tags and comments are skipped and
	 *            entities decoded before detection
	 * @param bestEffort true gives the most likely language even when it is not reliable; false
	 *            gives "un" then
	 */
	public Language detect(String text, boolean isPlainText, boolean bestEffort) {
		CharSequence clean = textFactory.forText(isPlainText ? text : stripHtml(text));
		if (bestEffort) {
			List<DetectedLanguage> found = languageDetector.getProbabilities(clean);
			// The first entry is taken as the most likely language.
			return found.isEmpty() ? UNKNOWN : new Language(found.get(0).getLanguage());
		}
		// Absent when no language is reliable enough.
		Optional<String> found = languageDetector.detect(clean);
		return found.isPresent() ? new Language(found.get()) : UNKNOWN;
	}

	/**
	 * Best effort: the up to three most likely languages of the text.
	 */
	public Summary detectWithSummary(String text, boolean isPlainText) {
		CharSequence clean = textFactory.forText(isPlainText ? text : stripHtml(text));
		List<DetectedLanguage> found = languageDetector.getProbabilities(clean);
		if (found.isEmpty())
			return new Summary(new Language[] { UNKNOWN });
		// At most SUMMARY_SIZE entries, fewer when fewer languages are found.
		Language[] languages = new Language[Math.min(SUMMARY_SIZE, found.size())];
		for (int i = 0; i < languages.length; i++)
			languages[i] = new Language(found.get(i).getLanguage());
		return new Summary(languages);
	}

	private static String stripHtml(String html) {
		// Removed parts become a space, so the words on either side are not joined.
		String text = SCRIPT_OR_STYLE.matcher(html).replaceAll(" ");
		text = TAG_OR_COMMENT.matcher(text).replaceAll(" ");
		// Entities are decoded only after the tags are gone, so a decoded "&lt;" is never removed
		// as a tag.
		return StringEscapeUtils.unescapeHtml(text);
	}
}
