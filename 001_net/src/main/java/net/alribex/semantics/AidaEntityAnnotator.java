package net.alribex.semantics;

import java.util.HashMap;

import mpi.aida.AidaManager;
import mpi.aida.Disambiguator;
import mpi.aida.Preparator;
import mpi.aida.config.settings.DisambiguationSettings;
import mpi.aida.config.settings.PreparationSettings;
import mpi.aida.config.settings.disambiguation.CocktailPartyDisambiguationSettings;
import mpi.aida.config.settings.preparation.StanfordHybridPreparationSettings;
import mpi.aida.data.DisambiguationResults;
import mpi.aida.data.PreparedInput;
import mpi.aida.data.ResultEntity;
import mpi.aida.data.ResultMention;

/**
 * Runs AIDA preparation and disambiguation on raw text. The default constants below are not read
 * by annotate.
 */
public class AidaEntityAnnotator {

	public static final double DEFAULT_ALPHA = 0.6;
	public static final double DEFAULT_COH_ROBUSTNESS = 0.9;
	public static final int DEFAULT_SIZE = 5;

	/**
	 * Annotates the given String of text using AIDA with the given
	 * String identifier (title).
	 * 
	 * @return map of each mention found in the text to its best entity
	 */
	public HashMap<ResultMention, ResultEntity> annotate(String docId, String content) throws Exception {

		/**
		 * The Annotation Results, mapping a ResultMention (position,
		 * dictionary) to a ResultEntity (ID of entity in YAGO2)
		 */
		HashMap<ResultMention, ResultEntity> annotationResults = new HashMap<ResultMention, ResultEntity>();

		// Create a new AIDA instance (preparation)
		Preparator p = new Preparator();
		// Add preparation-settings/variables
		PreparationSettings prepSettings = new StanfordHybridPreparationSettings();
		// Prepare our example
		PreparedInput preparedInput = p.prepare(docId, content, prepSettings);
		// Add disambiguation-settings/variables
		DisambiguationSettings settings = new CocktailPartyDisambiguationSettings();
		// Disambiguation and annotation takes place in AIDA
		Disambiguator d = new Disambiguator(preparedInput, settings);
		// A new Preparator and Disambiguator are built on every call, with fixed Stanford hybrid
		// and cocktail party settings.
		DisambiguationResults disambiguate = d.disambiguate();
		for (ResultMention rm : disambiguate.getResultMentions()) {
			// Only the best entity per mention is kept. A mention that appears again replaces the
			// earlier entry in the map.
			ResultEntity re = disambiguate.getBestEntity(rm);
            //prints wikilink, entityName and disambiguation score
			annotationResults.put(rm, re);
            System.out.println(re.getEntity() + ", "+ re.getDisambiguationScore() +" -> "+rm.getMention()+" ("+AidaManager.getWikipediaUrl(re)+")");
        }
		return annotationResults;
	}
	
	/**
	 * Sample run that prints the text and then each annotation.
	 */
	public static void main(String[] args) throws Exception{
        AidaEntityAnnotator annotator = new AidaEntityAnnotator();
        String content = 
                "A witness heard gunshots, screaming, and then more shots "
                + "fired at the home of athlete Oscar Pistorius on the night "
                + "Reeva Steenkamp was killed, a police officer has said. "
                + "Day two of his bail hearing in Pretoria also heard police "
                + "suggest Mr Pistorius may flee if he is granted bail.";
        String docId = "testWebPage";
        System.out.println(content);
        annotator.annotate(docId, content);
    }
}
