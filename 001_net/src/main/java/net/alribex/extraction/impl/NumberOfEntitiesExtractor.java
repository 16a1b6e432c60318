/*
 * Counts annotations read from the "aida" column family and outputs six integer features. The
 * entities list gives numberOfEntities, which counts only entries whose id is not "--NME--", and
 * numberOfMentions, which is the list's full size. The mentions list is then tallied by its
 * "class" value into persons, organizations, locations and miscellaneous. Both lists are iterated
 * directly, so both must be present on the resource.
 */
package net.alribex.extraction.impl;

import net.alribex.extractor.ExtractionException;
import net.alribex.extractor.Extractor;
import net.alribex.extractor.feature.ExtractionResult;
import net.alribex.extractor.feature.Feature;
import net.alribex.hbase.ResourceVersion;
import net.alribex.hbase.impl.AnnotationList;

import org.apache.hadoop.conf.Configuration;

public class NumberOfEntitiesExtractor extends Extractor {

    public static final String NUMBER_OF_MISCS = "numberOfMiscs";
    public static final String NUMBER_OF_ORGANIZATIONS = "numberOfOrganizations";
    public static final String NUMBER_OF_LOCATIONS = "numberOfLocations";
    public static final String NUMBER_OF_PERSONS = "numberOfPersons";
    public static final String NUMBER_OF_MENTIONS_NAME = "numberOfMentions";
    public static final String NUMBER_OF_ENTITIES_NAME = "numberOfEntities";
    public static final String MENTIONS_NAME = "mentions";
    public static final String ENTITIES_NAME = "entities";
    public static final String AIDA_CF = "aida";

    public NumberOfEntitiesExtractor(String fName, Configuration conf) {
        super(fName, conf);
    }

    @Override
    protected void createInputSchema() {
        addFeatureToInputSchema(AIDA_CF, ENTITIES_NAME, AnnotationList.class);
        addFeatureToInputSchema(AIDA_CF, MENTIONS_NAME, AnnotationList.class);
    }

    @Override
    public ExtractionResult extract(ResourceVersion resourceVersion) throws ExtractionException {

        ExtractionResult result = new ExtractionResult(getOutputSchema());
        int count = 0;

        //todo write some code to handle the case when this is null...
        AnnotationList entitiesAnnotations = resourceVersion.getQualifierValue(AIDA_CF, ENTITIES_NAME);
        AnnotationList entitiesForMentionType = resourceVersion.getQualifierValue(AIDA_CF, MENTIONS_NAME);

        // Entries with id "--NME--" are left out of this count. For example, five annotations with
        // two such ids give numberOfEntities 3, while numberOfMentions below is 5.
        for (AnnotationList.Annotation entitiesAnnotation : entitiesAnnotations) {
            //FIXME hardcoded values, link to Extractor
            if (!entitiesAnnotation.getValue("id").equals("--NME--")) {
                count++;
            }
        }
        result.addFeature(new Feature(NUMBER_OF_ENTITIES_NAME, count));
        // Taken from the entities list, not the mentions list, so it includes the "--NME--"
        // entries.
        result.addFeature(new Feature(NUMBER_OF_MENTIONS_NAME, entitiesAnnotations.size()));

        String mentionName = new String();
        int numberOfPersons = 0;
        int numberOfLocations = 0;
        int numberOfOrganizations = 0;
        int numberOfMiscs = 0;

        // Matching is exact and case-sensitive, and the organization label must be spelled
        // "ORGANISATION". Any other class value, such as "ORGANIZATION" or "person", is added to
        // none of the four totals.
        for (AnnotationList.Annotation entityAnnotation : entitiesForMentionType) {
                mentionName = entityAnnotation.getValue("class").toString();
                if(mentionName.equals("PERSON")){
                    numberOfPersons++;
                }else if(mentionName.equals("ORGANISATION")){
                    numberOfOrganizations++;
                }else if(mentionName.equals("LOCATION")){
                    numberOfLocations++;
                }else if(mentionName.equals("MISC")){
                    numberOfMiscs++;
                }
        }

        result.addFeature(new Feature(NUMBER_OF_PERSONS, numberOfPersons));
        result.addFeature(new Feature(NUMBER_OF_ORGANIZATIONS, numberOfOrganizations));
        result.addFeature(new Feature(NUMBER_OF_LOCATIONS, numberOfLocations));
        result.addFeature(new Feature(NUMBER_OF_MISCS, numberOfMiscs));

        return result;
    }

    /**
     * Each count is declared as Integer, matching the int values that extract boxes into its
     * features.
     */
    @Override
    protected void createOutputSchema() {
        addFeatureToOutputSchema(NUMBER_OF_ENTITIES_NAME, Integer.class.getName());
        addFeatureToOutputSchema(NUMBER_OF_MENTIONS_NAME, Integer.class.getName());
        addFeatureToOutputSchema(NUMBER_OF_PERSONS, Integer.class.getName());
        addFeatureToOutputSchema(NUMBER_OF_LOCATIONS, Integer.class.getName());
        addFeatureToOutputSchema(NUMBER_OF_ORGANIZATIONS, Integer.class.getName());
        addFeatureToOutputSchema(NUMBER_OF_MISCS, Integer.class.getName());
    }
}
