/*
 * Annotates a text with AIDA-disambiguated entities as character-offset spans, each carrying an
 * entity id and score. annotate builds the preparator and settings on first use through init, then
 * aidannotate prepares the text, disambiguates it and adds one annotation for each mention whose
 * best entity scores above the threshold. The input annotation list is ignored, and entity ids are
 * stored exactly as AIDA returns them, with no knowledge-base lookup.
 */
package net.alribex.extraction.impl;

import java.util.List;

import mpi.aida.Disambiguator;
import mpi.aida.Preparator;
import mpi.aida.config.settings.DisambiguationSettings;
import mpi.aida.config.settings.PreparationSettings;
import mpi.aida.config.settings.disambiguation.TimedLocalDisambiguationSettings;
import mpi.aida.config.settings.preparation.StanfordHybridPreparationSettings;
import mpi.aida.data.DisambiguationResults;
import mpi.aida.data.PreparedInput;
import mpi.aida.data.ResultEntity;
import mpi.aida.data.ResultMention;
import mpi.aida.graph.similarity.exception.MissingSettingException;

import net.alribex.extraction.TextAnnotator;
import net.alribex.extractor.ExtractionException;
import net.alribex.hbase.impl.AnnotationList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class SimpleAidaEntityExtractor extends TextAnnotator {

    public static final String ENTITY_ID = "entityId";
    public static final String DISAMBIGUATION_SCORE = "disambiguationScore";
    public static final double MIN_CONFIDENCE_SCORE = 0.001;

    private static final Log LOG = LogFactory.getLog(SimpleAidaEntityExtractor.class);

    /**
     * Each annotation carries an entityId and a disambiguationScore. The add call in aidannotate
     * passes them in this order after the offset and length.
     */
    public static final AnnotationList.Factory ENTITY_LIST_FACTORY = AnnotationList.Factory
            .newInstance().addField(ENTITY_ID, String.class)
            .addField(DISAMBIGUATION_SCORE, Double.class);
            
    /**
     * Becomes true only after init succeeds, so a failed init is attempted again on the next
     * annotate call.
     */
    private boolean initialized = false;
    private Preparator preparator;
    private PreparationSettings prepSettings;
    private DisambiguationSettings disambigSettings;

    public SimpleAidaEntityExtractor(String name, Configuration config) {
        super(name, config);
    }

    private void init() throws ExtractionException {
        if (initialized) {
            return;
        }

        // Initializing preprocessing parameters
        LOG.info("Initializing aida preparators... ");
        preparator = new Preparator();
        prepSettings = new StanfordHybridPreparationSettings();
        // Initializing AIDA disambiguation parameters
        try {
            disambigSettings = new TimedLocalDisambiguationSettings();
            // Keeps at most 5 candidate entities per mention.
            disambigSettings.setEntitiesPerMentionConstraint(5);
            disambigSettings.setMaxEntityRank(0.1);
        } catch (MissingSettingException ex) {
            throw new ExtractionException(ex);
        }
        initialized = true;
    }

    /**
     * Unlike an entity-grouping approach, every accepted mention becomes its own annotation. Three
     * mentions of one entity therefore give three entries, each with its own offset and length.
     */
    private AnnotationList aidannotate(String docId, String content) throws Exception {
        
        AnnotationList annotatedEntityList = ENTITY_LIST_FACTORY.createAnnotationList();

        DisambiguationResults disambiguate = null;
        PreparedInput preparedInput = null;

        // start the preprocessing
        tracker.startTrackerMilis("Preparator");
        preparedInput = preparator.prepare(docId, content, prepSettings);
        tracker.endTrackerMilis("Preparator");
        LOG.info("Delay for TAGGER=" + tracker.getLastTrackerValue("Preparator"));

        // start the disambiguation                    
        tracker.startTrackerMilis("Disambiguator");
        disambiguate = new Disambiguator(preparedInput, disambigSettings).disambiguate();
        tracker.endTrackerMilis("Disambiguator");
        LOG.info("Delay for DISAMBIGUATOR=" + tracker.getLastTrackerValue("Disambiguator"));
        if (disambiguate != null) {
            List<ResultMention> mentions = null;
            // Catching the exception leaves mentions null, so a text with no recognised mentions
            // returns an empty list.
            try {
                mentions = disambiguate.getResultMentions();
            } catch (NullPointerException npe) {
                // When stanford tagger doesn't recognize any mentions it returns null and therefore crashes
                LOG.info("\nStanford tagger doesn't recognize any mentions for this page.");
            }

            if (mentions != null) {
                for (ResultMention mention : mentions) {
                    ResultEntity disambiguatedEntity = disambiguate.getBestEntity(mention);
                    double score = disambiguatedEntity.getDisambiguationScore();
                    // The comparison is strict, so a best score of exactly 0.001 adds no
                    // annotation.
                    if (score > MIN_CONFIDENCE_SCORE) {
                        String entityId = disambiguatedEntity.getEntity();                        
                        annotatedEntityList.add(mention.getCharacterOffset(), mention.getCharacterLength(), entityId, score);                                               
                    }
                }
            } else {
                LOG.info("ResultMentions are null");
            }
        } else {
            LOG.info("DisambiguationResults: null");
        }
        
        return annotatedEntityList;
    }

    /**
     * Any failure in preparation or disambiguation is wrapped in ExtractionException rather than
     * logged and swallowed.
     */
    @Override
    public AnnotationList annotate(String key, String targetText, AnnotationList inputList) throws ExtractionException {
        this.init();
        // targetText: the string to be annotated; 
        // key: an id for the current page to be processed
        try {
            return aidannotate(key, targetText);
        } catch (Exception ex) {
            throw new ExtractionException(ex);
        }
    }
}
