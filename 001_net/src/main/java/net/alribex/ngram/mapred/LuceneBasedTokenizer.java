package net.alribex.ngram.mapred;

import com.google.common.collect.ImmutableSet;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.analysis.util.StopwordAnalyzerBase;
import org.apache.lucene.analysis.util.WordlistLoader;
import org.apache.lucene.util.Version;

/**
 * LuceneBasedTokenizer is a wrapper to use lucene analyzer
 */
public class LuceneBasedTokenizer {

    /**
     * Lucene version
     * <p>
     * used for stopword loading and analyzers
     */
    public final static Version LUCENE_VERSION = Version.LUCENE_46;

    /**
     * The name of default field
     */
    private final static String DUMMY_FIELD_NAME = "dummy";

    /**
     * Stopwords file names
     */
    private final static Map<String, String> STOPWORD_FILE_NAMES = new HashMap<String, String>();

    /**
     * Stopwords language need Snowball format (see {@link org.apache.lucene.analysis.util.WordlistLoader})
     */
    private final static Set<String> USE_SNOWBALL_FORMAT;

    /**
     * Language codes that have a bundled stopword list, including "cjk"; derived from the keys of
     * the stopword file map, so adding a file entry also adds a supported code.
     */
    public final static Set<String> SUPPORTED_LANG_CODES;

    /**
     * Code name of analyser used if the language is not supported
     */
    public final static String UNKNOWN_LANGUAGE = "unknown";

    static {
        // Paths are classpath resources inside the Lucene analyzers jar; "cs" maps to the "cz"
        // directory, so the key and the directory name need not match.
        STOPWORD_FILE_NAMES.put("ar", "org/apache/lucene/analysis/ar/stopwords.txt");
        STOPWORD_FILE_NAMES.put("bg", "org/apache/lucene/analysis/bg/stopwords.txt");
        STOPWORD_FILE_NAMES.put("br", "org/apache/lucene/analysis/br/stopwords.txt");
        STOPWORD_FILE_NAMES.put("ca", "org/apache/lucene/analysis/ca/stopwords.txt");
        STOPWORD_FILE_NAMES.put("cjk", "org/apache/lucene/analysis/cjk/stopwords.txt");
        STOPWORD_FILE_NAMES.put("cs", "org/apache/lucene/analysis/cz/stopwords.txt");
        STOPWORD_FILE_NAMES.put("el", "org/apache/lucene/analysis/el/stopwords.txt");
        STOPWORD_FILE_NAMES.put("eu", "org/apache/lucene/analysis/eu/stopwords.txt");
        STOPWORD_FILE_NAMES.put("fa", "org/apache/lucene/analysis/fa/stopwords.txt");
        STOPWORD_FILE_NAMES.put("ga", "org/apache/lucene/analysis/ga/stopwords.txt");
        STOPWORD_FILE_NAMES.put("gl", "org/apache/lucene/analysis/gl/stopwords.txt");
        STOPWORD_FILE_NAMES.put("hi", "org/apache/lucene/analysis/hi/stopwords.txt");
        STOPWORD_FILE_NAMES.put("hy", "org/apache/lucene/analysis/hy/stopwords.txt");
        STOPWORD_FILE_NAMES.put("id", "org/apache/lucene/analysis/id/stopwords.txt");
        STOPWORD_FILE_NAMES.put("lv", "org/apache/lucene/analysis/lv/stopwords.txt");
        STOPWORD_FILE_NAMES.put("ro", "org/apache/lucene/analysis/ro/stopwords.txt");
        STOPWORD_FILE_NAMES.put("da", "org/apache/lucene/analysis/snowball/danish_stop.txt");
        STOPWORD_FILE_NAMES.put("nl", "org/apache/lucene/analysis/snowball/dutch_stop.txt");
        STOPWORD_FILE_NAMES.put("en", "org/apache/lucene/analysis/snowball/english_stop.txt");
        STOPWORD_FILE_NAMES.put("fi", "org/apache/lucene/analysis/snowball/finnish_stop.txt");
        STOPWORD_FILE_NAMES.put("fr", "org/apache/lucene/analysis/snowball/french_stop.txt");
        STOPWORD_FILE_NAMES.put("de", "org/apache/lucene/analysis/snowball/german_stop.txt");
        STOPWORD_FILE_NAMES.put("hu", "org/apache/lucene/analysis/snowball/hungarian_stop.txt");
        STOPWORD_FILE_NAMES.put("it", "org/apache/lucene/analysis/snowball/italian_stop.txt");
        STOPWORD_FILE_NAMES.put("nb", "org/apache/lucene/analysis/snowball/norwegian_stop.txt");
        STOPWORD_FILE_NAMES.put("pt", "org/apache/lucene/analysis/snowball/portuguese_stop.txt");
        STOPWORD_FILE_NAMES.put("ru", "org/apache/lucene/analysis/snowball/russian_stop.txt");
        STOPWORD_FILE_NAMES.put("es", "org/apache/lucene/analysis/snowball/spanish_stop.txt");
        STOPWORD_FILE_NAMES.put("sv", "org/apache/lucene/analysis/snowball/swedish_stop.txt");
        STOPWORD_FILE_NAMES.put("th", "org/apache/lucene/analysis/th/stopwords.txt");
        STOPWORD_FILE_NAMES.put("tr", "org/apache/lucene/analysis/tr/stopwords.txt");


        // Snowball lists carry "|" comments and several words per line, so they must be parsed
        // differently from the plain "#"-comment lists; every code here must also have a snowball
        // file above.
        USE_SNOWBALL_FORMAT = ImmutableSet.of("da", "nl", "en", "fi", "fr", "de", "hu", "it", "nb", "pt", "ru", "es", "sv");

        // Built after the map is filled, so later puts into the map would not show up in this
        // immutable copy.
        SUPPORTED_LANG_CODES = ImmutableSet.copyOf(STOPWORD_FILE_NAMES.keySet());

    }


    /**
     * The class of analyzers
     */
    private final Class<? extends Analyzer> analyzerClass;

    /**
     * Cache of analyzers by language
     */
    private final Map<String, Analyzer> analyzers = new HashMap<String, Analyzer>();

    /**
     * Create the tokenizer with a custom Analyzer
     *
     * @param analyzerClass the class of the analyzers those should be used,
     *                      for stopword analyser it needs a constructor taking (Version, CharArraySet)
     *                      and for standard analyser it needs a constructor taking only (Version)
     */
    public LuceneBasedTokenizer(Class<? extends Analyzer> analyzerClass) {
        // Analyzers are created by reflection on first use, so a class lacking the needed
        // constructor fails only then, wrapped in a RuntimeException.
        this.analyzerClass = analyzerClass;
    }

    /**
     * Create the tokenizer with the general analyser
     */
    public LuceneBasedTokenizer() {
        this.analyzerClass = CustomAnalyzer.class;
    }


    /**
     * @param lang the code of language
     * @return an analyzer is selected according to the language
     */
    public Analyzer getAnalyzer(String lang) {
        // A null language falls back to the stopword-free analyzer, which is cached under
        // "unknown".
        if (lang == null) return getAnalyzer(UNKNOWN_LANGUAGE);
        lang = lang.toLowerCase();
        // Chinese, Japanese and Korean share one stopword list and so one cached analyzer under
        // "cjk".
        if (lang.equals("zh") || lang.equals("ja") || lang.equals("ko")) {
            lang = "cjk";
        }
        Analyzer analyzer;
        // The cache is a plain HashMap filled without locking, so one instance should not be
        // shared between threads.
        analyzer = analyzers.get(lang);
        if (analyzer != null) return analyzer;


        // choose between the default and the stopword analyser
        if (lang.equals(UNKNOWN_LANGUAGE) || !StopwordAnalyzerBase.class.isAssignableFrom(analyzerClass)) {
            // Create the analyser with default constructor
            try {
                // Also reached for every language when the class is not a StopwordAnalyzerBase;
                // each language then gets its own identical cached instance.
                analyzer = analyzerClass.getConstructor(Version.class).newInstance(LUCENE_VERSION);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } else {
            // construct stopwords
            String fileName = STOPWORD_FILE_NAMES.get(lang);
            // Unsupported codes are not cached under their own name, so each call for them does a
            // map miss and then hits the "unknown" entry.
            if (fileName == null) {
                // language is not supported
                return getAnalyzer(UNKNOWN_LANGUAGE);
            }

            try {
                // If the resource were absent, getResourceAsStream returns null and the reader
                // constructor throws, surfacing as a RuntimeException; the reader decodes
                // UTF-8 and is never closed here.
                Reader reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(fileName), "UTF-8");
                CharArraySet stopWords = USE_SNOWBALL_FORMAT.contains(lang) ?
                        WordlistLoader.getSnowballWordSet(reader, LUCENE_VERSION) :
                        WordlistLoader.getWordSet(reader, "#", LUCENE_VERSION);
                analyzer = analyzerClass.getConstructor(Version.class, CharArraySet.class).newInstance(LUCENE_VERSION, stopWords);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        // Cached under the normalised code, for example "ja" is stored as "cjk".
        analyzers.put(lang, analyzer);
        return analyzer;
    }

    /**
     * Split a source into tokens using the analyzer of a specific language
     *
     * @param source a string
     * @param lang   language code, example "en", "vi"
     * @return the tokens
     */
    public TokenStream getTokenStream(String source, String lang) throws IOException {
        Analyzer analyzer = getAnalyzer(lang);


        // The wrapper calls reset() at once, as Lucene requires before the first incrementToken();
        // the caller must close the returned stream before asking the same analyzer for another
        // stream.
        return new TokenStreamImpl(analyzer.tokenStream(DUMMY_FIELD_NAME, new StringReader(source)));
    }

    /**
     * Split a source into tokens using the analyzer for an unknown language
     *
     * @param source a string
     * @return the tokens
     */
    public TokenStream getTokenStream(String source) throws IOException {
        return getTokenStream(source, UNKNOWN_LANGUAGE);
    }

    /**
     * TokenStream
     */
    public static interface TokenStream extends Iterable<String>, Closeable {

    }

    /**
     * Implementation of TokenStream
     */
    private static class TokenStreamImpl implements TokenStream, Iterator<String> {

        /**
         * Set to null on close, which is also the closed flag.
         */
        private org.apache.lucene.analysis.TokenStream stream;

        /**
         * One-token lookahead filled by hasNext() and consumed by next().
         */
        private String next = null;

        private TokenStreamImpl(org.apache.lucene.analysis.TokenStream stream) throws IOException {
            this.stream = stream;
            stream.reset();

        }


        /**
         * Also true after the last token, since hasNext() closes the stream at the end.
         */
        private boolean closed() {
            return stream == null;
        }

        @Override
        public void close() throws IOException {
            if (!closed()) {
                stream.close();
                stream = null;
            }
        }

        /**
         * Returns itself, so the tokens can be iterated only once.
         */
        @Override
        public Iterator<String> iterator() {
            return this;
        }

        /**
         * Calling hasNext() repeatedly does not skip tokens because a buffered token is returned
         * first.
         */
        @Override
        public boolean hasNext() {
            if (next != null) return true;
            if (closed()) return false;
            try {
                if (!stream.incrementToken()) {
                    // The underlying stream is closed as soon as it runs out, so a caller that
                    // reads to the end need not close it.
                    this.close();
                    return false;
                }
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            // The term text is copied to a String because the attribute buffer is reused for the
            // next token.
            next = stream.getAttribute(CharTermAttribute.class).toString();
            return next != null;
        }

        @Override
        public String next() {
            if (next != null) {
                String _next = next;
                next = null;
                return _next;
            }
            // At the end of input this returns null instead of throwing NoSuchElementException.
            return hasNext() ? next : null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    /**
     * Analyser with standard tokenization, ICU folding and stopword removal
     */
    public static class CustomAnalyzer extends StopwordAnalyzerBase {

        public CustomAnalyzer(Version version, CharArraySet stopwords) {
            super(version, stopwords);
        }

        public CustomAnalyzer(Version version) {
            super(version);
        }

        /**
         * No-arg form uses the built-in English stopword set.
         */
        public CustomAnalyzer() {
            super(LUCENE_VERSION, StopAnalyzer.ENGLISH_STOP_WORDS_SET);
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName, Reader reader) {

            // Folding runs before stopword removal, so the stopword lists are matched against
            // folded (lower-cased, accent-stripped) terms.
            final Tokenizer tokenizer = new StandardTokenizer(matchVersion, reader);

            ICUFoldingFilter icuFoldingFilter = new ICUFoldingFilter(tokenizer);
            final org.apache.lucene.analysis.TokenStream stream = new StopFilter(matchVersion, icuFoldingFilter, stopwords);

            return new TokenStreamComponents(tokenizer, stream);
        }


    }

}
