/*
 * Finds leaf text nodes that contain any weighted keyword stem. For each one, it climbs from the
 * node through its ancestors to the nearest div and counts how many hits land under each div
 * identifier. Element identifiers are built once per TagNode and cached, and stem results are
 * cached per text in the inherited indexedProcessingOnStrings map, so repeated nodes and texts are
 * processed once. All the work runs from the constructor.
 */
package net.alribex.forest.alternatives;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import net.alribex.forest.technique.SignificantNodeElements;
import net.alribex.forest.util.DomElementIdentifier;
import net.alribex.textmining.nlp.StemWithTerms;
import net.alribex.textmining.nlp.TermsProcessing;

import org.htmlcleaner.TagNode;

public class SignificantAbsoluteElements extends SignificantNodeElements {

	private HashMap<TagNode, DomElementIdentifier> indexedElements;
	HashMap<DomElementIdentifier, Integer> absoluteElements;

	public SignificantAbsoluteElements(Object[] textualNodes, HashMap<String, ArrayList<String>> docTerms,
			LinkedHashSet<StemWithTerms> signifiers, TermsProcessing tp, boolean infoOrCov) {

		super(docTerms, signifiers, tp, infoOrCov);
		this.indexedElements = new HashMap<TagNode, DomElementIdentifier>();
		this.absoluteElements = new HashMap<DomElementIdentifier,Integer>();

		this.setSignificantDomElementsForPage(textualNodes, tp);		

	}


	/**
	 * Matching is a substring test on the lowercased text, so the stem "run" matches "running".
	 * Only the first matching stem starts a walk, so each leaf counts at most once.
	 * indexPathElements is then called on the finished counts.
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

		this.indexPathElements(this.absoluteElements);
	}

	/**
	 * Stops without counting if the climb reaches a child of html, or a node whose parent is the
	 * root, before it finds a div. Counts are kept with DomElementIdentifier as the HashMap key,
	 * so they merge for identifiers that compare equal.
	 */
	private void setSignificantSignature(TagNode tn, TermsProcessing tp){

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

			if(tn.getName().equals("div")){

				if(this.absoluteElements.containsKey(dei) == false){

					this.absoluteElements.put(dei, new Integer(1));			
				}
				else{

					this.absoluteElements.put(dei, this.absoluteElements.get(dei)+1);				
				}

				break;
			}

			tn = parent;
			if(tn.getParent() == null)
				break;

		}

	}

}
