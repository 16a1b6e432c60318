/*
 * Turns the raw content of a resource version into plain text with five boilerpipe extractors and
 * emits each text as a String feature. extract parses the content once through a SAX input into a
 * TextDocument and hands that same document to each extractor in turn. It then records the texts
 * as features and their lengths as Hadoop counters. Any failure along the way is caught and stored
 * via setError rather than thrown.
 */
package net.alribex.extraction.impl;

import de.l3s.boilerpipe.document.TextDocument;
import de.l3s.boilerpipe.extractors.ArticleExtractor;
import de.l3s.boilerpipe.extractors.CanolaExtractor;
import de.l3s.boilerpipe.extractors.DefaultExtractor;
import de.l3s.boilerpipe.extractors.KeepEverythingExtractor;
import de.l3s.boilerpipe.extractors.LargestContentExtractor;
import de.l3s.boilerpipe.sax.BoilerpipeSAXInput;

import java.io.InputStream;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;

import org.apache.hadoop.conf.Configuration;
import org.xml.sax.InputSource;

public class BoilerplateExtractor extends Extractor {

    public BoilerplateExtractor(String configurationURI, Configuration conf) {
        super(configurationURI, conf);
    }

    /**
     * These names are both the output schema keys and the Hadoop counter names used in extract, so
     * renaming one changes both.
     */
    static final String ARTICLE_FEATURE = "article";
    static final String LARGEST_FEATURE = "largest";
    static final String KEEP_ALL_FEATURE = "keepAll";
    static final String CANOLA_FEATURE = "canola";
    static final String DEFAULT_FEATURE = "default";

    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema(ARTICLE_FEATURE, "java.lang.String");
        addFeatureToOutputSchema(LARGEST_FEATURE, "java.lang.String");
        addFeatureToOutputSchema(KEEP_ALL_FEATURE, "java.lang.String");
        addFeatureToOutputSchema(CANOLA_FEATURE, "java.lang.String");
        addFeatureToOutputSchema(DEFAULT_FEATURE, "java.lang.String");
    }

    @Override
    protected void createInputSchema() {
        addFeatureToInputSchema("meta", "detectedMime", String.class);
        addFeatureToInputSchema("content", "content", byte[].class);
    }

    @Override
    public ExtractionResult extract(ResourceVersion resource)
            throws ExtractionException {
        ExtractionResult result = new ExtractionResult(this.getOutputSchema());
        try {
            InputStream contentStream = resource.getContentAsInputStream();
            InputSource is = new InputSource(contentStream);
            BoilerpipeSAXInput in = new BoilerpipeSAXInput(is);
            // The parse consumes the stream here, so it can be closed before any extractor runs.
            final TextDocument doc = in.getTextDocument();
            contentStream.close();

            // same doc multiple extractors
            String article = ArticleExtractor.INSTANCE.getText(doc);
            String largest = LargestContentExtractor.INSTANCE.getText(doc);
            String keepAll = KeepEverythingExtractor.INSTANCE.getText(doc);
            String canola = CanolaExtractor.INSTANCE.getText(doc);
            String def = DefaultExtractor.INSTANCE.getText(doc);

            // Features are added only after all five getText calls have returned, so an exception
            // in any extractor leaves the result with no features.
            result.addFeature(new Feature(ARTICLE_FEATURE, article));
            result.addFeature(new Feature(LARGEST_FEATURE, largest));
            result.addFeature(new Feature(KEEP_ALL_FEATURE, keepAll));
            result.addFeature(new Feature(CANOLA_FEATURE, canola));
            result.addFeature(new Feature(DEFAULT_FEATURE, def));

            // Each counter grows by the character length of its text; for example, a
            // 1200-character article adds 1200 to the article counter. processed counts one for
            // each resource that gets this far.
            addToHadoopCounter(ARTICLE_FEATURE, article.length());
            addToHadoopCounter(LARGEST_FEATURE, largest.length());
            addToHadoopCounter(KEEP_ALL_FEATURE, keepAll.length());
            addToHadoopCounter(CANOLA_FEATURE, canola.length());
            addToHadoopCounter(DEFAULT_FEATURE, def.length());
            addToHadoopCounter("processed", 1L);
        } catch (Exception ex) {
            this.setError(ex.getMessage(), resource);
        }

        return result;
    }

}
