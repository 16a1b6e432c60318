/*
 * Turns each keyword-bearing leaf text node of a page into a path signature and counts how often
 * each signature occurs. A signature joins the clues of the node and its ancestors, leaving out
 * html and its direct children. GlobalChannelAnalysisOnPaths sums these counts across pages.
 * Identifiers and stem results are cached per node and per text, and all the work runs from the
 * constructor.
 */
package net.alribex.forest.alternatives;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import net.alribex.forest.technique.SignificantNodeElements;
import net.alribex.forest.util.DomElementIdentifier;
import net.alribex.textmining.nlp.StemWithTerms;
import net.alribex.textmining.nlp.TermsProcessing;

import org.htmlcleaner.TagNode;

public class SignificantAbsolutePaths extends SignificantNodeElements {

	//The elements found by the algorithm for indexing
	private HashMap<TagNode, DomElementIdentifier> indexedElements;
	/**
	 * Maps each signature string to the number of leaf nodes on this page that produced it.
	 */
	protected HashMap<String,Integer> absoluteSignatures;


	public SignificantAbsolutePaths(Object[] textualNodes, HashMap<String, ArrayList<String>> docTerms,
			LinkedHashSet<StemWithTerms> signifiers, TermsProcessing tp, boolean infoOrCov) {

		super(docTerms, signifiers, tp, infoOrCov);		
		this.indexedElements = new HashMap<TagNode, DomElementIdentifier>();
		this.absoluteSignatures = new HashMap<String,Integer>();

		this.setSignificantDomElementsForPage(textualNodes, tp);		

	}


	/**
	 * Walks each leaf with non-blank text and no child tags once, on the first stem found as a
	 * substring of its lowercased text.
	 */
	private void setSignificantDomElementsForPage(Object[] textualNodes, TermsProcessing tp){

		for (Object textualNode : textualNodes){					

			TagNode textNode = (TagNode)textualNode;
			String text = textNode.getText().toString();

			if((textNode.getChildTags().length) == 0 && (text.trim().isEmpty() == false)){

				text = text.toLowerCase(); 

				Iterator pkeywords = keywordsStemsWeighted.keySet().iterator();
				while (pkeywords.hasNext()){

					String stem = (String) pkeywords.next();

					if (text.contains(stem)){		
						this.setSignificantSignature(textNode, tp);
						break;

					}
				}	
			}			
		}
	}

	private void setSignificantSignature(TagNode tn, TermsProcessing tp){

		// Collects identifiers from the node upward; clues containing "@dfs" are left out of the
		// signature.
		ArrayList<DomElementIdentifier> sdPath = new ArrayList<DomElementIdentifier>();

		while(tn != null){

			TagNode parent = tn.getParent();
			if(parent.getName().equals("html")){
				break;
			}

			String text = tn.getText().toString().trim();
			if(text.length() == 0){				
				continue;
			}

			DomElementIdentifier dei = null;
			if(this.indexedElements.get(tn)== null){

				HashMap<String, ArrayList<String>> resultingStems;

				if(this.indexedProcessingOnStrings.containsKey(text)){
					resultingStems= this.indexedProcessingOnStrings.get(text);					
				}else{

					resultingStems= tp.getStemsWithAssociatedTerms(text);	
					this.indexedProcessingOnStrings.put(text, resultingStems);
				}

				dei = new DomElementIdentifier(tn.getName(), tn.getAttributes(), resultingStems);				
				this.indexedElements.put(tn, dei);

			}else{
				dei = this.indexedElements.get(tn);
			}	

			String clue = dei.getElemClue();

			if(clue.contains("@dfs") == false){

				sdPath.add(dei);

			}

			tn = parent;
			if(tn.getParent() == null)
				break;

		}	

		String reversedSignature = "";
		// Reversing makes the signature read from the outermost kept ancestor down to the node. A
		// clue containing "[" gets a closing "]" appended, so clues "ul" then "li[2" yield
		// "ulli[2]".
		Collections.reverse(sdPath);

		for(DomElementIdentifier dei : sdPath){

			String clue = dei.getElemClue();
			reversedSignature+=clue.contains("[")? clue+"]" : clue;		
		}

		if (this.absoluteSignatures.get(reversedSignature)== null){

			this.absoluteSignatures.put(reversedSignature, new Integer(1));

		}else{

			this.absoluteSignatures.put(reversedSignature, this.absoluteSignatures.get(reversedSignature)+1);

		}
	}

	/**
	 * Returns the live map that GlobalChannelAnalysisOnPaths reads and sums.
	 */
	public HashMap<String,Integer> getAbsoluteSignatures(){

		return this.absoluteSignatures;

	}

}
