/*
 * Finds leaf tags whose lowercased text contains any weighted keyword stem, and for each one walks
 * up its ancestors to build a path of DomElementIdentifier clues. The superclass constructor runs
 * first, so keywordsStemsWeighted and the shared caches are ready before the scan. Each tag gets
 * at most one identifier, kept in indexedElements, and stems are computed once per distinct text
 * through the inherited indexedProcessingOnStrings. The clues are joined into a signature. The
 * signature then decides whether the path is indexed as content, indexed as comments with its
 * clues blacklisted, or dropped.
 */
package net.alribex.forest.technique;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import net.alribex.forest.util.DomElementIdentifier;
import net.alribex.textmining.nlp.StemWithTerms;
import net.alribex.textmining.nlp.TermsProcessing;

import org.htmlcleaner.TagNode;

/**
 *
 * A class collecting all the significant nodes of a Page.
 * 
 */
public class SignificantPageElements extends SignificantNodeElements{
    /**
     * Lets ancestors shared by several matching leaves reuse one identifier instead of being
     * rebuilt on each walk.
     */
    private HashMap<TagNode,DomElementIdentifier> indexedElements = new HashMap<TagNode,DomElementIdentifier>();   
    public SignificantPageElements(Object[] textualNodes, HashMap<String, ArrayList<String>> docTerms, LinkedHashSet<StemWithTerms> signifiers, TermsProcessing tp, boolean infoOrCov){
        super(docTerms,signifiers,tp,infoOrCov);
        this.setSignificantDomElementsForPage(textualNodes,tp);
    }

     private void setSignificantDomElementsForPage(Object[] textualNodes, TermsProcessing tp){
        String leafText;
        for(Object textualNode:textualNodes){
            TagNode textNode = (TagNode)textualNode;
            String text = textNode.getText().toString();
            //only leaf tags (no child tags) holding non-blank text are considered
            if((textNode.getChildTags().length==0) && (!text.trim().isEmpty())){
                leafText = text.toLowerCase();
                // The loop stops at the first stem found in the text, so one leaf starts at most
                // one path walk here, however many stems it holds.
                for(String stem:keywordsStemsWeighted.keySet())
                    if(leafText.contains(stem)){
                        this.setSignificantSignature(textNode,tp);
                        break;
                    }                            
            }
        }
    }
    private void setSignificantSignature(TagNode tn,TermsProcessing tp){ 
           TagNode parent; 
           String text,nodeName,clue,signature="";
           DomElementIdentifier dei;
           HashMap<String,ArrayList<String>> resultingStems;
           // Filled from the leaf upward, so element 0 is the deepest node and the last element is
           // the highest ancestor visited.
           ArrayList<DomElementIdentifier> sdPath = new ArrayList();
        while(tn!=null){            
            parent = tn.getParent();
            if(parent.getName().equals("html"))
                break;
            text = tn.getText().toString().trim();
            if(text.isEmpty())
                continue;
            nodeName = tn.getName();  
            if(indexedElements.get(tn) == null){
                // The cache is keyed by trimmed text, so two different tags with identical text
                // reuse one stem result.
                if(indexedProcessingOnStrings.containsKey(text))
                    resultingStems = indexedProcessingOnStrings.get(text);
                else{
                    resultingStems = tp.getStemsWithAssociatedTerms(text); 
                    indexedProcessingOnStrings.put(text,resultingStems);
                }
                dei = new DomElementIdentifier(nodeName,tn.getAttributes(),resultingStems);
                indexedElements.put(tn, dei);
            } else
               dei= indexedElements.get(tn);
            clue = dei.getElemClue();
            // A clue holding "[" gets a closing "]" appended before it is added to the signature;
            // other clues are added unchanged.
            signature+= clue.contains("[")?clue+"]":clue;
            sdPath.add(dei);
            tn = parent;
            // The walk ends at a tag directly under html, or when the new node has no parent, so
            // the html element itself never joins the path.
            if (tn.getParent()==null)
                break;
        }//End while
        // A signature of "/" or one containing comment, reaction or href is never indexed as content.
        // Comment or reaction paths have their clues blacklisted and are indexed separately.
        // Href-only paths are dropped.
        if(signature.equals("/") || signature.contains("comment") || signature.contains("reaction") || signature.contains("href")){
                if(signature.contains("comment") || signature.contains("reaction")){                      
                      for(DomElementIdentifier d:sdPath)
                         blackList.add(d.getElemClue());
                      this.indexCommentsPathElements(sdPath);
                }
        }
        else
            this.indexPathElements(sdPath);            
    }    
}
