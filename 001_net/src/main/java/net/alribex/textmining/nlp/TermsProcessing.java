/*
 * Turns free text into term statistics for one language: it normalizes the text, splits it into
 * tokens, drops stop words, stems the rest with a Snowball stemmer and groups the surface tokens
 * under their stem. The constructor must finish first, because it picks the stemmer and builds the
 * recognizer chain, and it throws when either cannot be set up. getStemsWithAssociatedTerms is the
 * core grouping that feeds getUniqueTerms and getSelectedActualTerms, and the latter counts tokens
 * per stem so getKeywordsInfoList can rank and score them. getWordContentTokens is a separate path
 * through WordTokenizer and the recognizer chain, and the static helpers clean raw text.
 */
package net.alribex.textmining.nlp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alribex.extractor.ExtractionException;
import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.textmining.recognizers.BoundaryRecognizer;
import net.alribex.textmining.recognizers.IRecognizer;
import net.alribex.textmining.recognizers.PosWordRecognizer;
import net.alribex.textmining.recognizers.RecognizerChain;
import net.alribex.textmining.recognizers.StopwordRecognizer;
import net.alribex.textmining.tokenizers.Token;
import net.alribex.textmining.tokenizers.TokenType;
import net.alribex.textmining.tokenizers.WordTokenizer;

import org.apache.commons.collections15.Bag;
import org.apache.commons.collections15.bag.HashBag;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.mortbay.log.Log;
import org.tartarus.snowball.SnowballProgram;

/**
 * This class extracts the most frequent terms of a set of terms
 * Combines stemming and recognizers
 */
public class TermsProcessing {

    /**
     * Assigned once in the constructor, either with the POS recognizer (English only) or without
     * it.
     */
    private RecognizerChain chain;
    private String language;
    /**
     * Never assigned in this class, so it keeps the Java default of false; it is read only by
     * getWordContentTokens.
     */
    private boolean useDictionary;
    // Default processing language
    public static final String DEFAULT_PROCESSING_LANGUAGE = "en";
    /**
     * Shared by the recognizer chain and by getStemsWithAssociatedTerms, which reads its stop-word
     * set directly.
     */
    StopwordRecognizer stopWordsRecognizer;
    /**
     * One stemmer instance per object; stem(String) loads a word into it and reads the result back
     * out.
     */
    private SnowballProgram stemmer;
    // List of languages supported for this class processing: tokenizing, stemming and extracting of terms
    public static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("en", "ca", "fr", "it", "de", "es", "pt", "sv", "no", "fi", "nl", "cz", "ru", "tr", "ro");

    /**
     * A null language fails with a NullPointerException at the first equals call. A language
     * outside SUPPORTED_LANGUAGES, for example "ja", makes initStemmer return false, so this
     * throws ExtractionException.
     */
    public TermsProcessing(String language, boolean withPosTagging) throws InstantiationException, IllegalAccessException, ClassNotFoundException, ExtractionException {
        if (language.equals("unknown")) {
            throw new ExtractionException("Language " + language + " is not supported. Nothing can be done.");
        }

        Log.info("Processing OK for language=" + language);
        this.language = language;
        stopWordsRecognizer = new StopwordRecognizer(language);
        boolean lingusticsOn = initStemmer(language);

        if (lingusticsOn) {
            initRecognizerChain(withPosTagging);
        } else {
            throw new ExtractionException("Linguistic resources like stemmer and stop words are not available for this language " + language);
        }

    }

    private void initRecognizerChain(boolean withPosTagging) {
        // POS tagging is only wired in for English; any other language gets boundary and stop-word
        // recognition alone, even when withPosTagging is true.
        if (withPosTagging && language.equals("en")) {
            chain = new RecognizerChain(Arrays.asList(new IRecognizer[]{new BoundaryRecognizer(), stopWordsRecognizer, new PosWordRecognizer(PosTagging.getPosTagger())}));
        } else {
            chain = new RecognizerChain(Arrays.asList(new IRecognizer[]{new BoundaryRecognizer(), stopWordsRecognizer}));
        }

    }

    private boolean initStemmer(String language) {

        boolean linguisticResourcesExist = true;

        try {
            // English and Catalan both use the Porter stemmer. The if that follows starts a
            // separate chain, so "en" and "ca" match none of its branches and are not flagged,
            // since both appear in SUPPORTED_LANGUAGES.
            if ((language.equals("en")) || (language.equals("ca"))) {
                stemmer = (SnowballProgram) Class.forName("org.tartarus.snowball.ext.PorterStemmer").newInstance();
            }
            if (language.equals("fr")) {
                stemmer = (SnowballProgram) Class.forName("org.tartarus.snowball.ext.FrenchStemmer").newInstance();
            } else if (language.equals("it")) {
                stemmer = (SnowballProgram) Class.forName("org.tartarus.snowball.ext.ItalianStemmer").newInstance();
            } else if (language.equals("de")) {
                stemmer = (SnowballProgram) Class.forName("org.tartarus.snowball.ext.GermanStemmer").newInstance();
            } else if (language.equals("es")) {
                stemmer = (SnowballProgram) Class.forName("org.tartarus.snowball.ext.SpanishStemmer").newInstance();
            } else if (language.equals("pt")) {
                stemmer = (SnowballProgram) Class.forName("org.tartarus.snowball.ext.PortugueseStemmer").newInstance();
            } else if (language.equals("sv")) {
                stemmer = (SnowballProgram) Class.forName("org.tartarus.snowball.ext.SwedishStemmer").newInstance();
            } else if (language.equals("no")) {
                stemmer = (SnowballProgram) Class.forName("org.tartarus.snowball.ext.NorwegianStemmer").newInstance();
            } else if (language.equals("fi")) {
                stemmer = (SnowballProgram) Class.forName("org.tartarus.snowball.ext.FinnishStemmer").newInstance();
            } else if (language.equals("nl")) {
                stemmer = (SnowballProgram) Class.forName("org.tartarus.snowball.ext.DutchStemmer").newInstance();
            } else if (language.equals("cz")) {
                stemmer = (SnowballProgram) Class.forName("org.tartarus.snowball.ext.CzechStemmer").newInstance();
            } else if (language.equals("ru")) {
                stemmer = (SnowballProgram) Class.forName("org.tartarus.snowball.ext.RussianStemmer").newInstance();
            } else if (language.equals("tr")) {
                stemmer = (SnowballProgram) Class.forName("org.tartarus.snowball.ext.TurkishStemmer").newInstance();
            } else if (language.equals("ro")) {
                stemmer = (SnowballProgram) Class.forName("org.tartarus.snowball.ext.RomanianStemmer").newInstance();
            } else if (!SUPPORTED_LANGUAGES.contains(language)) {
                System.out.println("Language *" + language + "* is not supported. Processing will end. ");
                linguisticResourcesExist = false;
            }

        } catch (InstantiationException ex) {
            Logger.getLogger(TermsProcessing.class.getName()).log(Level.SEVERE, null, ex);
            linguisticResourcesExist = false;
        } catch (IllegalAccessException ex) {
            Logger.getLogger(TermsProcessing.class.getName()).log(Level.SEVERE, null, ex);
            linguisticResourcesExist = false;
        } catch (ClassNotFoundException e) {
            Logger.getLogger(TermsProcessing.class.getName()).log(Level.SEVERE, null, e);
            linguisticResourcesExist = false;
        }
        return linguisticResourcesExist;
    }

    /**
     * Flattens the stem groups back into surface tokens, so repeated tokens and different forms of
     * one stem all appear once each.
     */
    public HashSet<String> getUniqueTerms(String text) {

        HashSet<String> intermediate = new HashSet<String>();

        Map<String, ArrayList<String>> stemProcessed = getStemsWithAssociatedTerms(text);

        for (String stem : stemProcessed.keySet()) {
            ArrayList<String> terms = stemProcessed.get(stem);
            intermediate.addAll(terms);
        }
        return intermediate;
    }

    /**
     * With order true the sort is ascending by count, and with false it is descending.
     * Collections.sort is stable, so entries with equal counts keep the iteration order of
     * unsortMap.
     */
    private LinkedHashMap<String, Integer> sortByComparator(Map<String, Integer> unsortMap, final boolean order) {

        List<Map.Entry<String, Integer >> list = new LinkedList<Map.Entry<String, Integer >>(unsortMap.entrySet());

        // Sorting the list based on values
        Collections.sort(list, new Comparator<Map.Entry<String, Integer >>() {

            public int compare(Map.Entry<String, Integer> o1,
                    Map.Entry<String, Integer> o2) {
                if (order) {
                    return o1.getValue().compareTo(o2.getValue());
                } else {
                    return o2.getValue().compareTo(o1.getValue());

                }
            }
        });

        // Maintaining insertion order with the help of LinkedHashMap
        LinkedHashMap<String, Integer> sortedMap = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, Integer> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    private String getRepresentative(ArrayList<String> associatedTerms) {
        // A TreeMap keeps the terms in alphabetical order, so the stable sort breaks ties between
        // equal counts alphabetically. For example, ["runs","run","runs","run"] gives run=2 and
        // runs=2, and "run" is returned.
        TreeMap<String, Integer> termshmap = new TreeMap<String, Integer>();
        if (associatedTerms != null) {
            for (String term : associatedTerms) {
                if (termshmap.get(term) == null) {
                    termshmap.put(term, new Integer(1));
                } else {
                    termshmap.put(term, termshmap.get(term) + 1);
                }
            }
            LinkedHashMap<String, Integer> sortedAssociatedTerms = (LinkedHashMap<String, Integer>) sortByComparator(termshmap, false);

            // Takes the entry with the highest count. An empty list would make next() throw, but
            // lists built by getStemsWithAssociatedTerms always hold at least one token.
            return sortedAssociatedTerms.keySet().iterator().next();
        } else {
            System.out.println("associatedTerms is null.");
            return "";
        }
    }

    public Bag<String> getWordContentTokens(String text) throws IOException {
        Bag<String> bag = new HashBag<String>();
        WordTokenizer wordTokenizer = new WordTokenizer();
        // The text is normalized before tokenizing, so digits, entities and punctuation never
        // reach the tokenizer.
        wordTokenizer.setText(normalize(text));

        // All tokens are gathered first because the chain recognizes a whole list at once.
        List<Token> tokens = new ArrayList<Token>();
        Token token = null;
        while ((token = wordTokenizer.nextToken()) != null) {
            tokens.add(token);
        }

        if (chain != null) {
            List<Token> recognizedTokens = chain.recognize(tokens);
            TokenType type;
            String value;
            for (Token recognizedToken : recognizedTokens) {
                type = recognizedToken.getType();
                value = recognizedToken.getValue();
                // The dictionary path applies only to English and keeps only allowable POS types,
                // with no length limit.
                if ((useDictionary) && language.equals("en")) {
                    // Different processing in the case we extracting contents from a dictionary
                    // We extract only the allowable POS token types
                    if (PosWordRecognizer.allowableTokenTypes.contains(type)) {
                        bag.add(StringUtils.lowerCase(value));
                    }
                } else if (((type == TokenType.WORD) && (recognizedToken.getValue().length() > 2)) || (PosWordRecognizer.allowableTokenTypes.contains(type))) {
                    bag.add(StringUtils.lowerCase(value));
                }
            }
        } else {
            Log.info("recognizer chain is NULL.");
        }

        return bag;
    }

    public KeyInfoList getSelectedActualTerms(String text, int topKThreshold) {
        Map<String, ArrayList<String>> stemProcessed = getStemsWithAssociatedTerms(text);

        HashMap<String, Integer> hmap = new HashMap<String, Integer>();

        for (String stem : stemProcessed.keySet()) {
            // The frequency is the number of tokens grouped under the stem, repeats included, so
            // "runs runs runner" can give a count of 3 for one stem.
            int nbOccInText = stemProcessed.get(stem).size();

            hmap.put(stem, nbOccInText);
        }
        return getKeywordsInfoList(stemProcessed, hmap, topKThreshold);
    }

    /**
     * topKThreshold is both the initial size of the list and the number of stems kept. When counts
     * tie at the cut-off, which stems survive follows the order of the stemFrequencies map.
     */
    public KeyInfoList getKeywordsInfoList(Map<String, ArrayList<String>> stemProcessed, Map<String, Integer> stemFrequencies, int topKThreshold) {

        KeyInfoList.Factory keyInfoListFactory =
                KeyInfoList.Factory.newInstance()
                .addFrequencyField()
                .addScoreField()
                .addField("representant", String.class);
        KeyInfoList keywordsInfoList = keyInfoListFactory.create(topKThreshold);

        // retrieve most frequent terms
        LinkedHashMap<String, Integer> sorted = (LinkedHashMap<String, Integer>) sortByComparator(stemFrequencies, false);

        int count = 0;
        Integer maxValue = new Integer(1);

        boolean first = true;
        // The map is sorted in descending order, so the first entry gives the highest count, which
        // is the base of every score. An empty map returns an empty list.
        for (String stem : sorted.keySet()) {
            if (first) {
                maxValue = sorted.get(stem);
                first = false;
            }

            // The loop still visits stems past the limit but adds nothing more for them.
            if (count < topKThreshold) {
                // !!! IMPORTANT frequency is all the occurrences of instances of one term, regardless of cases
                Integer val = sorted.get(stem);
                // Score:  maxFrequency vs frequency
                Double score = (new Double(val.intValue()) / new Double(maxValue.intValue())) * 10;
                // each value of the map contains all instances terms matching one stem
                ArrayList<String> associatedTerms = stemProcessed.get(stem);
                // frequency is the one of the stem
                String representant = getRepresentative(associatedTerms);
                // The array order must match the order of the fields added to the factory:
                // frequency, score, representant.
                keywordsInfoList.put(stem, new Object[]{val, score, representant});
                count++;
            }
        }

        return keywordsInfoList;
    }

    /**
     * A null entry yields an empty string. Each tag is replaced by a space so the words on either
     * side stay apart, so "<b>hi</b>" becomes " hi ".
     */
    public static String getHtmlStripped(String entry) {
        String stripped = "";

        if (entry != null) {
            // Catching Throwable also catches the StackOverflowError that the (.|\n) alternation
            // can raise on very long tags. The fallback uses a character class that removes only
            // tags starting with a letter.
            try {
                stripped = entry.replaceAll("<(.|\n)+?>", " ");
            } catch (Throwable ex1) {
                Log.info("Exception in applying regular expression patterns on content.");
                try {
                    // processing with this pattern can also fail
                    stripped = entry.replaceAll("<[a-zA-Z][^>]*>", " ");
                } catch (Exception ex2) {
                    Log.info("Exception in applying regular expression patterns on content.");
                    return "";
                }
            }

        }

        return stripped;
    }

    public static String normalize(String initial) {

        // A null input throws a NullPointerException here.
        String normalized = initial.toLowerCase();

        //remove html entities for example &#8220;
        normalized = normalized.replaceAll("(&#\\d{4}?;)|(&\\w+;)|(\\d{1,}+)", " ");
        // remove punctuation and whitespace
        normalized = normalized.replaceAll("[\\p{Z}\\p{P}]+", " ");
        // Replaces a control character together with the non-ASCII character that follows it.
        normalized = normalized.replaceAll("[\\p{Cntrl}][^\\p{ASCII}]", " ");
        // Collapses runs of two or more whitespace characters left by the earlier replacements
        // into a single space.
        normalized = normalized.replaceAll("\\p{Space}{2,}", " ");
        return normalized;
    }

    /**
     * Stems whatever word an earlier setCurrent call loaded, and returns the stemmer's boolean
     * result.
     */
    public boolean stem() {
        return stemmer.stem();
    }

    public String stem(String token) {
        // The stemmer keeps the word as internal state, so the word must be set before stem runs
        // and read back right after it.
        stemmer.setCurrent(token);
        stemmer.stem();
        return stemmer.getCurrent();

    }

    public HashMap<String, ArrayList<String>> getStemsWithAssociatedTerms(String text) {

        // The split takes one separator at a time, so runs of separators leave empty strings,
        // which the length check below discards.
        String[] tksToProcess = StringEscapeUtils.unescapeJava(normalize(text)).trim().split("[\\p{Space}\\p{Punct}]");
        HashMap<String, ArrayList<String>> stemmedTerms = new HashMap<String, ArrayList<String>>();
        ArrayList<String> instances;
        String stem;
        HashSet<String> stopWords = stopWordsRecognizer.getStopWords();

        for (String token : tksToProcess) {
            // Tokens of one character are skipped, and the stop-word check works on the lowercased
            // token from normalize.
            if (token.trim().length() > 1) {
                // stopwords have to be excluded
                if (!stopWords.contains(token)) {

                    try {
                        stem = stem(token);

                    } catch (Exception ex) {
                        // A stemming failure yields an empty stem, which the length check below
                        // rejects.
                        stem = "";
                        System.out.println("Exception in stemming term " + stem + "with Snowball library. Ignore.");
                    }

                    // Stems of three characters or fewer are dropped, so "running" stemmed by
                    // Porter to "run" is discarded.
                    if ((!stem.equals("Invalid term")) && (stem.length() > 3)) {
                        // Each stem's list keeps the tokens in text order, repeats included, and
                        // getSelectedActualTerms reads its size as the frequency.
                        if (stemmedTerms.get(stem) == null) {
                            instances = new ArrayList<String>();
                        } else {
                            instances = stemmedTerms.get(stem);
                        }
                        instances.add(token);
                        stemmedTerms.put(stem, instances);
                    }
                }
            }
        }

        return stemmedTerms;
    }

    /**
     * Returns at most one string: the text up to and including the first "(", for example "foo bar
     * (" from "foo bar (baz)". Without a "(" the set is empty.
     */
    public static HashSet<String> applyRegularExpression(String inputText) {

        Pattern PATTERN = Pattern.compile("[^(]*\\(");

        HashSet<String> sourceKeywords = new HashSet<String>();
        Matcher matcher = PATTERN.matcher(inputText);
        if (matcher.find()) {
            sourceKeywords.add(matcher.group());
        }

        return sourceKeywords;
    }
}
