/*
 * Turns one stored web page version into a set of classification features. extract loads the
 * OpenNLP sentence splitter and POS tagger once per instance and records the page key as the URL
 * feature. It then uses ArticleSpecificFeatures on two separate content streams: one gives the
 * anchors text, title and structural patterns, and the other gives the Boilerpipe article text.
 * Stylometric statistics are computed over that article text, or over the decoded stored text when
 * Boilerpipe yields nothing, and every value is added to an ExtractionResult built from the output
 * schema. The two schema methods declare the input columns and parameters and the output feature
 * names and types.
 */
package net.alribex.textmining.classification;

import com.google.common.collect.Multiset;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.logging.Level;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.hbase.impl.StringArrayWritable;

import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.sentdetect.SentenceDetectorME;

import org.apache.hadoop.conf.Configuration;
import org.mortbay.log.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extract the tokens of anchors links, of urls and the title of a web page.
 */
public class ClassificationFeaturesExtractor extends Extractor {

    /**
     * Stand for "tokensOfAnchors".
     */
    public static final String TOKENS_OF_ANCHORS = "tokensOfAnchors";

    /**
     * "tokensOfUrl" feature.
     */
    public static final String TOKENS_OF_URL = "tokensOfUrl";
    public static final String PAGE_TITLE_TOKENS = "pageTitleTokens";
    public static final String PAGE_URL_TOKENS = "pageUrlTokens";

    private static final String STRUCTURAL_PATTERNS = "structuralPatterns";
    public static final String AVG_PUNCTUATION_FEATURE = "avgPunctuation";
    public static final String AVG_EMOTICON_FEATURE = "avgEmoticons";
    public static final String AVG_SENTENCE_LENGTH_FEATURE = "avgSentenceLength";
    public static final String AVG_NB_WORDS_FEATURE = "avgNbWords";
    public static final String AVG_WORDS_LENGTH_FEATURE = "avgWordsLength";
    public static final String AVG_RATIO_UPPER_LOWER_FEATURE = "avgRatioOfUpperLower";
    public static final String AVG_RATIO_VERB_ADVERB_FEATURE = "avgRatioOfVerbAdverb";
    public static final String AVG_RATIO_NOUN_ADJECTIVE_FEATURE = "avgRatioOfNounAdjective";
    public static final String AVG_POSTAGGED_FEATURE = "avgNbPOSTagged";
    public static final String SENTENCE_COUNT_FEATURE= "sentencesCount";

    /**
     * Guards init so the models are loaded at most once per extractor instance; it is set before
     * loading, so a null model from a failed load is kept rather than loaded again.
     */
    private boolean initialized = false;

    /**
     * "textContent" qualifier.
     */
    private static final String TEXT_CONTENT = "textContent";

    private static final String DEFAULT_LANGUAGE = "en";

    public static final String WORDS_FEATURE = "wordsFeature";

    /**
     * Both stay null until the first extract call runs init.
     */
    private SentenceDetectorME sentenceSplitter = null;
    private POSTaggerME tagger = null;

    /**
     * Construct an instance of the extractor.
     *
     * @param name the extractor name
     * @param config the extractor configuration
     */
    public ClassificationFeaturesExtractor(final String name,
            final Configuration config) {
        super(name, config);
    }
    private static final Logger LOG = LoggerFactory.getLogger(ClassificationFeaturesExtractor.class);

    /**
     * Loads the sentence splitter and the POS tagger on first use.
     */
    private void init() {
        if (!initialized) {
            initialized = true;

            //Init the SentenceSplitter
            sentenceSplitter = SentenceSplitter.getSentenceSplitter();

            //init Posmodel
            tagger = PosTagging.getPosTagger();

        }

    }

    /**
     * init has to run first because the stylometric part below uses both sentenceSplitter and
     * tagger.
     */
    @Override
    public ExtractionResult extract(final ResourceVersion webPageVersion)
            throws ExtractionException {
        // Initialize the extractor
        init();
        // The row key of the page version is used unchanged as the URL feature value.
        final String webpageUrl = webPageVersion.getKey();

        // Store the results
        final ExtractionResult results = new ExtractionResult(getOutputSchema());

        String language = webPageVersion.getQualifierValue("meta", "language");

        if (language == null) {
            language = DEFAULT_LANGUAGE;
        }

               // Stays empty if reading the content fails, which sends the code below into the
               // stored-text branch.
               String article = "";
        try {
            // The constructor closes the stream it is given, so the article text below is read
            // from a second stream obtained from the same page version.
            ArticleSpecificFeatures pageSpecFeatures = new ArticleSpecificFeatures(webPageVersion.getContentAsInputStream());

            article = ArticleSpecificFeatures.getBoilerpipeContent(webPageVersion.getContentAsInputStream());



            final Feature tokensOfAnchorsFt =
                    new Feature(ClassificationFeaturesExtractor.TOKENS_OF_ANCHORS, pageSpecFeatures.getAnchorsText());
            results.addFeature(tokensOfAnchorsFt);
            LOG.info("\n\nanchorsText = " + pageSpecFeatures.getAnchorsText());

            final Feature tokensOfUrlFt =
                    new Feature(ClassificationFeaturesExtractor.TOKENS_OF_URL, webpageUrl);
            results.addFeature(tokensOfUrlFt);

            final Feature pageTitleTokensFt =
                    new Feature(ClassificationFeaturesExtractor.PAGE_TITLE_TOKENS, pageSpecFeatures.getArticleTitle());
            results.addFeature(pageTitleTokensFt);
            LOG.info("\n\ntitle = " + pageSpecFeatures.getArticleTitle());

            // Pattern counts are converted into a KeyInfoList with a frequency field before they
            // are stored.
            KeyInfoList strPattList = getFormattedInformation(pageSpecFeatures.getStructuralPatterns());
            final Feature structuralPatternsFt =
                 new Feature(STRUCTURAL_PATTERNS, strPattList);
            results.addFeature(structuralPatternsFt);

        } catch (IOException ex) {
            // Only logged: the anchors, URL, title and pattern features are then missing from the
            // result, while the stylometric part below still runs.
            java.util.logging.Logger.getLogger(ClassificationFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
        }

     
         // Receives the tagger loaded by init; its statistics are filled by statsPerArticle
         // further down.
         StylometricFeatures pageFeatures = new StylometricFeatures(tagger);
        // Get text content
        byte[] pageContent = webPageVersion.getQualifierValue("baseline",TEXT_CONTENT);
        if (pageContent == null) {
            LOG.info("TEXTCONTENT is null. Using content:content.");
                pageContent= webPageVersion.getQualifierValue("content","content");
        }

        // The encoding only matters when Boilerpipe gave no article text and the stored bytes must
        // be decoded; UTF-8 is the default when the column is absent.
        String encoding = webPageVersion.getQualifierValue("baseline","textEncoding");

        if (encoding == null) {
            encoding = "UTF-8";
        }
        Log.info("PAGE ENCODING="+encoding);


         //split text into sentences
        String[] sentences = null;


        // Non-empty Boilerpipe text is used as is; otherwise the decoded stored bytes replace
        // article, so statsPerArticle always receives the same text that was split into sentences.
        if (!article.isEmpty()){
            LOG.info("\n\nARTICLE\n"+article);
            sentences = sentenceSplitter.sentDetect(article);
        }else{
            try {
                article = new String(pageContent, encoding);
                sentences = sentenceSplitter.sentDetect(article);
            } catch (UnsupportedEncodingException ex) {
                // An unknown encoding falls back to UTF-8, the same default used when none is given.
                java.util.logging.Logger.getLogger(ClassificationFeaturesExtractor.class.getName()).log(Level.SEVERE, null, ex);
                article = new String(pageContent, Charset.forName("UTF-8"));
                sentences = sentenceSplitter.sentDetect(article);
            }
        }

        // Example: an article split into 12 sentences gives sentenceCount 12, which is stored as
        // its own feature and also passed to statsPerArticle together with the text.
        final int sentenceCount = sentences.length;

        pageFeatures.statsPerArticle(article, sentences.length);

        //features to hbase
        KeyInfoList wordsScoredList = getFormattedInformation(pageFeatures.getWords());
        final Feature wordsExtractedFt =
                new Feature(WORDS_FEATURE, wordsScoredList);
        results.addFeature(wordsExtractedFt);

        final Feature sentenceCountFt =
                new Feature(SENTENCE_COUNT_FEATURE, sentenceCount);
        results.addFeature(sentenceCountFt);

        final Feature punctuationFt =
                new Feature(AVG_PUNCTUATION_FEATURE, pageFeatures.getAvgPunctuation());
        results.addFeature(punctuationFt);

        final Feature averageWordsFt =
                new Feature(AVG_NB_WORDS_FEATURE, pageFeatures.getAvgWords());
        results.addFeature(averageWordsFt);

        final Feature averageSentenceLengthFt =
                new Feature(AVG_SENTENCE_LENGTH_FEATURE, pageFeatures.getAvgSentenceLength());
        results.addFeature(averageSentenceLengthFt);

        final Feature averageEmoticonsFt =
                new Feature(AVG_EMOTICON_FEATURE, pageFeatures.getAvgNbEmoticons());
        results.addFeature(averageEmoticonsFt);

        final Feature averageNbPOSTaggedFt =
                new Feature(AVG_POSTAGGED_FEATURE, pageFeatures.getAvgNbPOSTagged());
        results.addFeature(averageNbPOSTaggedFt);

        final Feature averageWordsLengthFt =
                new Feature(AVG_WORDS_LENGTH_FEATURE, pageFeatures.getAvgWordsLength());
        results.addFeature(averageWordsLengthFt);

        final Feature averageRatioUpperLowerFt =
                new Feature(AVG_RATIO_UPPER_LOWER_FEATURE, pageFeatures.getAvgRationOfUpperLower());
        results.addFeature(averageRatioUpperLowerFt);

        final Feature averageRatioVerbAdverbFt =
                new Feature(AVG_RATIO_VERB_ADVERB_FEATURE, pageFeatures.getAvgVerbAdverbRate());
        results.addFeature(averageRatioVerbAdverbFt);

        final Feature averageRatioNounAdjectiveFt =
                new Feature(AVG_RATIO_NOUN_ADJECTIVE_FEATURE, pageFeatures.getAvgNounAdjectiveRate());
        results.addFeature(averageRatioNounAdjectiveFt);


        return results;
        }

    /**
     * Sizes the list by the number of distinct keys, then iterates the multiset, which in Guava
     * visits each element once per occurrence, so put is called repeatedly for the same key, each
     * time with its total count. Example: {a, a, b} gives a list sized 2 and calls put(a, 2) twice
     * and put(b, 1) once.
     */
    private KeyInfoList getFormattedInformation(Multiset<String> countedPatterns) {
        KeyInfoList.Factory keyInfoListFactory = KeyInfoList.Factory.newInstance().addFrequencyField();
        KeyInfoList pattList = keyInfoListFactory.create(countedPatterns.elementSet().size());

        for (String pattern : countedPatterns) {
            pattList.put(pattern, countedPatterns.count(pattern));
        }
        return pattList;

    }

    /**
     * Declares the columns extract reads: the language, the encoding, the raw content and the
     * baseline text content, plus three expected source database parameters.
     */
    @Override
    protected void createInputSchema() {
        // Input is the text content

        addFeatureToInputSchema("meta", "language", String.class);
        addFeatureToInputSchema("baseline","textEncoding", String.class);
        addFeatureToInputSchema("content","content",byte[].class);

        addFeatureToInputSchema("baseline", TEXT_CONTENT, byte[].class);

        addExpectedParameter("sourcedbUrl", String.class.getName());
        addExpectedParameter("sourcedbCluster", String.class.getName());
        addExpectedParameter("sourcedbCredentials", String.class.getName());

    }

    /**
     * Declares every feature name extract may add, together with its value type; extract builds
     * its ExtractionResult from this schema.
     */
    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema(WORDS_FEATURE, KeyInfoList.class.getName());
        addFeatureToOutputSchema(STRUCTURAL_PATTERNS, KeyInfoList.class.toString());
        addFeatureToOutputSchema(
                TOKENS_OF_ANCHORS, StringArrayWritable.class.getName());

        addFeatureToOutputSchema(TOKENS_OF_URL,
                StringArrayWritable.class.getName());
        addFeatureToOutputSchema(PAGE_TITLE_TOKENS,
                StringArrayWritable.class.getName());
        addFeatureToOutputSchema(PAGE_URL_TOKENS,
                StringArrayWritable.class.getName());
        //averages
        addFeatureToOutputSchema(AVG_SENTENCE_LENGTH_FEATURE, Double.class.getName());
        addFeatureToOutputSchema(AVG_EMOTICON_FEATURE, Double.class.getName());
        addFeatureToOutputSchema(AVG_NB_WORDS_FEATURE, Double.class.getName());
        addFeatureToOutputSchema(AVG_POSTAGGED_FEATURE, Double.class.getName());
        addFeatureToOutputSchema(AVG_PUNCTUATION_FEATURE, Double.class.getName());
        addFeatureToOutputSchema(AVG_RATIO_UPPER_LOWER_FEATURE, Double.class.getName());
        addFeatureToOutputSchema(AVG_WORDS_LENGTH_FEATURE, Double.class.getName());
        addFeatureToOutputSchema(AVG_RATIO_VERB_ADVERB_FEATURE, Double.class.getName());
        addFeatureToOutputSchema(AVG_RATIO_NOUN_ADJECTIVE_FEATURE, Double.class.getName());
        // The sentence count is the only integer-typed feature; the nine averages above are
        // declared as Double.
        addFeatureToOutputSchema(SENTENCE_COUNT_FEATURE, Integer.class.getName());

    }
}
