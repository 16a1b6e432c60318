/*
 * Finds the node whose value contains searchText with the smallest length difference and records
 * its XPath. Attributes are visited too, and parent tracks the latest element so that attribute
 * paths can be built from it. Results are read through getBestNode and getBestXPath after
 * traversal.
 */
package net.alribex.extraction.util.document;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.extraction.util.NodeVisitor;
import net.alribex.extraction.util.XPathUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TextFinderVisitor implements NodeVisitor {

    String searchText;
    String bestXPath;
    
    Node bestNode;
    Document doc;
    Node parent;
    
    /**
     * Starts at Integer.MAX_VALUE so the first match that yields a path is taken.
     */
    int bestDistance;
    
    public TextFinderVisitor(String searchText, Document doc){
    	this.searchText = searchText;
    	this.bestDistance = Integer.MAX_VALUE;
    	this.doc = doc;
    }
    
    
    @Override
    public boolean beforeNode(Node node) {
		if (node.getNodeType()==Node.ELEMENT_NODE ) {
			parent=node;
		}    	
		if ( node.getNodeValue()!=null && node.getNodeValue().contains(this.searchText)){
			String result=node.getNodeValue();
			// Since the value contains searchText, the distance is the number of extra chars; e.g.
			// for "price", "price: 10" scores 4 and "price" scores 0. Strict less-than keeps the
			// first of equal scores.
			int resultDistance=Math.abs(result.length()-this.searchText.length());						
			if (	resultDistance < this.bestDistance	){
				//createXpath
				String newXPath =null;				
		        try {
		            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
		                newXPath = XPathUtil.getPath((Attr) node, parent, this.doc);
		            } else {
		                newXPath = XPathUtil.getPath(node, this.doc);
		            }
		        } catch (Exception ex) {
		            // A failed path is logged and the candidate is dropped, leaving the previous
		            // best in place.
		            Logger.getLogger(TextFinderVisitor.class.getName()).log(Level.SEVERE, null, ex);
		        }
		        if(newXPath != null){
					this.bestNode=node;
					this.bestXPath=newXPath;
					this.bestDistance=resultDistance;
		        }		       		       
			}
			return false;
		}
		return false;
    }

    
    public Node getBestNode() {
		return this.bestNode;
	}

    
    @Override    
    public boolean afterNode(Node node) {
        return false;
    }

    @Override
    public boolean visitAttributes() {
        return true;
    }

	public String getBestXPath() {
		return bestXPath;
	}    
}
