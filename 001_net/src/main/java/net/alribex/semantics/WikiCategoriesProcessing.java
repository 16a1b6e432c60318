package net.alribex.semantics;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.extractor.ExtractionException;
import net.alribex.hbase.impl.KeyInfoList;
import net.alribex.textmining.nlp.TermsProcessing;

/**
 * Process wiki categories to identify categories that are
 * describing the entity:
 * some categories are for internal Wikipedia categorization purposes only
 * such as hiding categories (to bear in templates), status... Typically,
 * the category name 'hidden' is too vague to provide any information on the entity.
 *
 */
public class WikiCategoriesProcessing {
	
	TermsProcessing tp;
	String categoriesTogether;


	public WikiCategoriesProcessing() throws ExtractionException{
		try {
			// If the constructor fails, the error is only logged and tp stays null, so
			// getCategoriesResult throws a NullPointerException.
			tp = new TermsProcessing("en", false);
		} catch (InstantiationException ex) {
			Logger.getLogger(WikiCategoriesProcessing.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(WikiCategoriesProcessing.class.getName()).log(Level.SEVERE, null, ex);
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(WikiCategoriesProcessing.class.getName()).log(Level.SEVERE, null, ex);
		}
		// The context only grows; a new instance is needed to start over for another entity.
		this.categoriesTogether = "";
		
	}
	
	/**
	 * Concatenates Wikipedia categories already filtered
	 * for the entity, so that lemma and most frequent
	 * tokens can be extracted and counted altogether.
	 * 
	 * @param categories categories of the entity; "yagoGeoEntity" is skipped
	 */
	public void addToContext(HashSet<String> categories){
		for (String category : categories){
			// Case-insensitive, so any casing of "yagoGeoEntity" is dropped.
			if ( ! category.equalsIgnoreCase("yagoGeoEntity") )
				this.categoriesTogether = categoriesTogether + category + " ";  
		}
	}
	
	/**
	 * Extracts the selected terms from the text semantic context of the wiki categories.
	 * 
	 * @return the selected terms
	 * @throws ExtractionException 
	 */
	public KeyInfoList getCategoriesResult() throws ExtractionException{
		// Asks for up to 10 terms from all concatenated categories, which leave a trailing space.
		KeyInfoList terms = tp.getSelectedActualTerms(categoriesTogether, 10);

		System.out.println("\n-->CATEGORIES TERMS"+"\n"+terms);
		
		return terms; 
	}

}
