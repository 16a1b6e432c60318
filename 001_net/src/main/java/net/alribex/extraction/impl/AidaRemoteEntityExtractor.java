/*
 * Performs named entity disambiguation through a remote AIDA service over REST instead of in the
 * same process. It plugs into TextAnnotator by overriding annotate, which sends the text to the
 * service and returns scored entity spans. As a side effect, annotate stores the recognized
 * mention spans in an instance field. The overridden extract adds those mentions as a second
 * feature after the parent's result is built. The service client is created lazily on first use
 * and is closed in destroy.
 */
package net.alribex.extraction.impl;

import java.net.URISyntaxException;

import net.alribex.extraction.TextAnnotator;
import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.impl.AnnotationList;
import net.alribex.service.aida.AIDAServiceClient;
import net.alribex.service.aida.api.ExtractedEntity;
import net.alribex.service.aida.api.MentionsAndEntities;

import org.apache.hadoop.conf.Configuration;

/**
 * Performs Named Entity Disambiguation using an AIDA service
 *
 * @see net.alribex.service.aida.AIDAServiceClient
 *
 */

public class AidaRemoteEntityExtractor extends TextAnnotator {

    /**
     * Mention spans carry one extra column, which annotate fills with the mention's id.
     */
    public static final AnnotationList.Factory MENTION_LIST_FACTORY =
            AnnotationList.Factory.newInstance()
            .addField("class", String.class);

    /**
     * Entity spans carry the entity id and its disambiguation score, in that order.
     */
    public static final AnnotationList.Factory ENTITY_LIST_FACTORY =
            AnnotationList.Factory.newInstance()
            .addField("id", String.class)
            .addField("score", Double.class);
    
    private static final String MENTIONS_FEATURE = "mentions";
    
    public static final String PARAM_SERVICE_URL = "serviceUrl"; 
    public static final String DEFAULT_SERVICE_URL = "http://aida-service.example:8862/";

    /**
     * Also marks initialization: init is skipped once it is non-null.
     */
    private AIDAServiceClient client = null;
    
    /**
     * State shared between annotate and extract; it holds only what the most recent annotate call
     * produced.
     */
    private AnnotationList mentions;
    

    public AidaRemoteEntityExtractor(String name, Configuration config) {
        super(name, config);
    }

    /**
     * Builds the client in a local variable and assigns the field only after the URI is accepted
     * and the service answers a ping; each failure path closes the local client first.
     */
    private void init() throws ExtractionException {
        if (this.client != null) return;
        String serviceUrl = (String)getParameter(PARAM_SERVICE_URL);
        if (serviceUrl == null) {
            throw new ExtractionException("AIDA service URL is not specified");
        }
        AIDAServiceClient client = new AIDAServiceClient();
        try {
            client.setRestApiRootUri(serviceUrl);
        } catch (URISyntaxException ex) {
            client.close();
            throw new ExtractionException("Service URL:" +  serviceUrl + " is not valid", ex);
        }
        if (!client.ping()) {
            client.close();
            throw new ExtractionException("AIDA service (URL: "+  serviceUrl +" is not running");
        }
        this.client = client;
    }


    @Override
    public AnnotationList annotate(String key, String targetText, AnnotationList inputList) throws ExtractionException {
        // Reset first so that an empty-text call or a failed call does not leave the previous
        // document's mentions for extract to attach.
        mentions = null;
        // Empty or null text returns before init, so no service URL check or ping happens for such
        // input.
        if (targetText == null || targetText.equals("")) return null;

        init();
        MentionsAndEntities response = null;

        try {
            response = client.extract(targetText, null, null, key);

        } catch (Exception ex) {
            throw new ExtractionException("Failed to extract entities", ex);
        }

        // A null response counts as a failed document before the exception is thrown; exceptions
        // from the call itself are not counted.
        if (response == null){
            addToHadoopCounter("NumOfFailedDocs", 1);
            throw new ExtractionException("Failed to extract entities. Disambuguation is failed");
        }

        // Both lists are presized to the response sizes; the begin and length of each span come
        // straight from the service.
        mentions = MENTION_LIST_FACTORY.createAnnotationList(response.getMentions().size());
        for (ExtractedEntity e: response.getMentions()) {
            mentions.add(e.getBegin(), e.getLength(), e.getId());
        }
        AnnotationList entities = ENTITY_LIST_FACTORY.createAnnotationList(response.getEntities().size());
        for (ExtractedEntity e: response.getEntities()) {
            entities.add(e.getBegin(), e.getLength(), e.getId(), e.getScore());
        }

        // Add to the Hadoop counter
        addToHadoopCounter("NumOfProcessedDocs",1);
        addToHadoopCounter("NumOfRecognizedMentions", mentions.size());
        addToHadoopCounter("NumOfDisambiguatedMentions", entities.size());
        return entities;
    }
    
    @Override
    public ExtractionResult extract(ResourceVersion resourceVersion) throws ExtractionException {
        ExtractionResult er = super.extract(resourceVersion);
        // Attached only when the last annotate call reached the service and got a response.
        if (mentions != null) {
            er.addFeature(new Feature(MENTIONS_FEATURE, mentions));
        }
        return er;
    }

    @Override
    protected void createOutputSchema() {
        super.createOutputSchema();
        addFeatureToOutputSchema(MENTIONS_FEATURE, AnnotationList.class.getName());
        // Registers the service URL parameter with its default value.
        addExpectedParameter(PARAM_SERVICE_URL, String.class.getName(), DEFAULT_SERVICE_URL);
    }

    @Override
    public void destroy() {
        // The client exists only if init succeeded at least once.
        super.destroy();
        if (client != null) {
            client.close();
        }
    }

    
}
