/*
 * Gathers page features in one traversal. It records counted structural patterns in XPath-like
 * form for nodes with attributes, counted link targets, the text of anchor elements and the page
 * title. beforeNode does all the work, afterNode does nothing, and visitAttributes returns true.
 * Results build up in fields and are read through the getters after traversal.
 */
package net.alribex.extraction.util.document;

import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Multiset;

import net.alribex.extraction.util.NodeVisitor;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HtmlPageFeaturesVisitor implements NodeVisitor {
	/**
	 * Counts each pattern, so equal patterns from different elements raise one entry's count.
	 */
	private Multiset<String> structuralPatterns;
	private Multiset<String> links;		
	private StringBuilder anchorsText=new StringBuilder();
	private String title;
	
    public HtmlPageFeaturesVisitor() {
       links = ConcurrentHashMultiset.create();
       this.title="";
       this.structuralPatterns=ConcurrentHashMultiset.create();
    }

    @Override
    public boolean beforeNode(Node node) {
        short nodeType = node.getNodeType();
        String nodeName = node.getNodeName();


        if (!nodeName.equals("script") && node.hasAttributes()) {
        	// structural patterns
        	NamedNodeMap attributes=node.getAttributes();
        	if (attributes!=null) {
        		Node idNode=null;
        		Node classNode=null;
        		
        		// Uses one predicate form: id alone if present, else class alone, else every
        		// attribute joined with " and ". E.g. <input type="text" name="q"> gives
        		// //input[@type='text' and @name='q'], following the attribute map's order.
        		StringBuffer pattern = new StringBuffer();      			
       			pattern.append("//"+nodeName);            			 
            	// 1 - if id        		
            	if ( (idNode=attributes.getNamedItem("id"))!=null) {
            		String idValue=idNode.getNodeValue(); //id value            			
            		pattern.append("[@id='"+idValue+"']");
            	//  2 - if class    		
            	} else {
            		if ( (classNode=attributes.getNamedItem("class"))!=null) {
                		//class
                		String classValue=classNode.getNodeValue(); //class value
                		pattern.append("[@class='"+classValue+"']");
            		// 3 - if other    		
                	} else {	
				    	for (int j=0;j<attributes.getLength();j++){
				    		Node attribute=attributes.item(j);           		           	
							// The first attribute opens the bracket and the last closes it; with a
							// single attribute both happen on the same one.
							pattern.append((j==0?"[":" and ") 
												   +"@"+attribute.getNodeName()+"='"+attribute.getNodeValue()
												   + (j==(attributes.getLength()-1)?"']":"'"));          		
						}
                	}
				}
            	structuralPatterns.add(pattern.toString());
            }
            
        	// link
	        if (nodeType == Node.ELEMENT_NODE) {
	        	 
	        	Node link=null;
	        	// href is read for a and link, src for img and frame; other elements yield no
	        	// link.
	        	if (nodeName.equals("a")) link=attributes.getNamedItem("href");
	        	else if ((nodeName.equals("link"))) link=attributes.getNamedItem("href");
	        	else if ((nodeName.equals("img"))) link=attributes.getNamedItem("src");
	        	else if ((nodeName.equals("frame"))) link=attributes.getNamedItem("src");

	        	if (link!=null) {
	        		// Non-anchor targets are counted in links. An anchor's href is not added
	        		// there; only its direct text children go to anchorsText, each trimmed and
	        		// followed by a space.
	        		if (!(nodeName.equals("a"))) {
		        		links.add(link.getNodeValue());        			    	
	        		}
	        		else {
		        	    NodeList leaves = node.getChildNodes();
	        		    for (int i = 0; i < leaves.getLength(); i++) {
	        		        Node leaf = leaves.item(i);       		        
	
	        		        if (leaf.getNodeType() == Node.TEXT_NODE && nodeName.equals("a")) 	        		        				        									        
	        		        	anchorsText.append(leaf.getNodeValue().trim()+" ");
	        				}
	        		}
	        	}	        	
        	}
        	
        } else {        	
            // Reached only for script or attribute-less nodes, so a title element with attributes
            // is not read; when it is read, the last direct text child wins.
            if (nodeName.equals("title")){	            
        	    NodeList leaves = node.getChildNodes();

        		for (int i = 0; i < leaves.getLength(); i++) {
                    Node leaf = leaves.item(i);       		        
        		    if (leaf.getNodeType() == Node.TEXT_NODE)
        		        this.title = leaf.getNodeValue();
        		}       		            		       		
            }	        		
        }

        return false;
    }

    @Override
    public boolean afterNode(Node node) {
        return false;
    }
    
    @Override
    public boolean visitAttributes() {
        return true;
    }
    
    public String getAnchors() {
    	return anchorsText.toString();
    }
    
    /**
     * Getters return the live collections held in the fields.
     */
    public Multiset<String> getLinks() {
    	return links;
    }
    
	public String getTitle() {
		return title;
	}

	public Multiset<String> getStructuralPatterns() {
		return structuralPatterns;
	}    
}
