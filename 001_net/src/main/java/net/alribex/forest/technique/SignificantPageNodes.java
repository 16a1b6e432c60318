package net.alribex.forest.technique;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import net.alribex.extraction.util.DocumentUtil;
import net.alribex.extraction.util.XPathUtil;
import net.alribex.extraction.util.document.TextFinderVisitor;
import net.alribex.forest.util.DomElementIdentifier;
import net.alribex.textmining.nlp.StemWithTerms;
import net.alribex.textmining.nlp.TermsProcessing;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 *
 * DOM-specification class, the significant nodes of a Single HTML document
 * are collected in this class.
 */
public class SignificantPageNodes extends SignificantNodeElements{
    private HashMap<Node,DomElementIdentifier> indexedNodes = new HashMap<Node,DomElementIdentifier>();
    
   /**
    * construct the class using all the elements extracted from an html file
    * built the map of all the detected keywords
    * 
    * @param doc present DOM document to analyze
    * @param allTermsOfDoc map of terms occurring in text per tag
    * @param keywordsStemSet set of detected keywords stems
    * @param tp terms processor 
    */
    public SignificantPageNodes(Document doc,HashMap<String, ArrayList<String>> allTermsOfDoc, LinkedHashSet<StemWithTerms> keywordsStemSet,TermsProcessing tp,boolean infoOrCov){
        super(allTermsOfDoc,keywordsStemSet,tp,infoOrCov);       
        Node bestNode;
        String bestPath,fullKey;
        TextFinderVisitor tfv;
        for(StemWithTerms sig:keywordsStemSet){
            // Only the first associated term of each stem is searched for in the document.
            fullKey = (String) sig.getAssociatedTerms().get(0);
            tfv = new TextFinderVisitor(fullKey,doc);
            DocumentUtil.walkHTML(doc, tfv);     
            try{
                // The best hit is taken to be a text node, so its parent element is the one
                // indexed. A stem with no hit surfaces as a NullPointerException, which the catch
                // below reports.
                bestNode = tfv.getBestNode().getParentNode();
                // Hits inside script elements are ignored.
                if(!bestNode.getNodeName().equals("script")){
                    this.setSignificantComponentsOfPathOriginatingFrom(bestNode,bestNode.getTextContent(),tp);
                    bestPath = tfv.getBestXPath();
                    // This filter affects only the printed path. Indexing already happened above
                    // and applies its own filter.
                    if(!bestPath.equals("/") && !bestPath.contains("comment") && !bestPath.contains("href") )
                        System.out.println("bestPath= "+bestPath);              
            }
            }catch(NullPointerException npex){
                System.out.println("There is no node containing sig="+fullKey);
            }
       }

    }
    /**Using TextFinderVisitor, get the significant html dom nodes are indexed with their clue in a HashMap to be extracted from the next pages
     * 
     */
    private void setSignificantComponentsOfPathOriginatingFrom(Node tn,String text,TermsProcessing tp){ 
           Node parent;
           String clue,signature="";
           DomElementIdentifier dei;
           HashMap<String,ArrayList<String>> resultingStems; 
           ArrayList<DomElementIdentifier> sdPath = new ArrayList();
        while(tn!=null){            
            parent = tn.getParentNode();
            if(parent.getNodeName().equals("html"))
                break;
            if(text.length()==0)
                break;
            // Each DOM node gets one identifier for the lifetime of this object, keyed on the node
            // instance.
            if(indexedNodes.get(tn) == null){
                if(indexedProcessingOnStrings.containsKey(text))
                    resultingStems = indexedProcessingOnStrings.get(text);
                else{
                    resultingStems = tp.getStemsWithAssociatedTerms(text); 
                    indexedProcessingOnStrings.put(text,resultingStems);
                }
                // Identifiers here combine the node name with its sibling index, unlike the
                // tag-based class, which uses attributes.
                dei = new DomElementIdentifier(tn.getNodeName(),XPathUtil.getNodeIndex(tn),resultingStems);
                indexedNodes.put(tn, dei);
            }else//index is managed
                   dei= indexedNodes.get(tn);
            clue = dei.getElemClue();
            //update the signature that will be tested as a candidate for StructuralPattern (Clues) indexing 
            signature+= clue.contains("[")?clue+"]":clue;
            sdPath.add(dei);
            tn = parent;
            // The walk ends before the node that has no parent, so the Document node is never
            // added.
            if (tn.getParentNode()==null)
                break;
        }//End while
        // Paths whose signature is "/" or contains comment or href are only printed, never
        // indexed.
        if(signature.equals("/") || signature.contains("comment") || signature.contains("href"))
           System.out.println("blackListed: "+sdPath);
        else{             
           System.out.println("signature= "+signature);                     
           this.indexPathElements(sdPath);
       }
    } 
  }
