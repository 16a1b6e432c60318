/*
 * Runs an XPath query on a DOM document and turns the matched nodes into text.
 * preciseContentExtraction gets a node set from read, then traverse walks each node depth-first,
 * emitting the text of every childless node whose text is not blank, followed by a line break. A
 * query that fails yields null from read, so the result is an empty string.
 */
package net.alribex.wrappers.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.alribex.forest.technique.XPathReader;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * XPathContentExtraction is a class to extract content given XPath locators
 * 
 */
public class XPathContentExtraction {
	
	/**
	 * Reads and returns XPath result from query
	 * 
	 * @param doc
	 * @param qexpression
	 * @param returnType
	 * @return evaluation result, or null on error
	 */
	public static Object read(Document doc, String qexpression, QName returnType) 
	{
        try
        	{
	            XPath xpath = XPathFactory.newInstance().newXPath();	           	            
	        	XPathExpression xPathExpression =xpath.compile(qexpression);
	            return xPathExpression.evaluate(doc, returnType);
        	} 
        	catch (XPathExpressionException ex) 
        	{
        		Logger.getLogger(XPathReader.class.getName()).log(Level.SEVERE, null, ex);
            } 
            catch (Exception ex) 
            {
        		Logger.getLogger(XPathReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        	// Reached only after an exception has been logged, so callers must check for null.
        	return null;        	
		
	}
	
	 public static String traverse(Node aNode){
		 String content="";
		 String nodeContent="";
	        
		     NodeList children = aNode.getChildNodes();
		     // The assignment runs only for childless nodes; a childless node with blank text goes
		     // to the loop, which has nothing to add.
		     if (children.getLength() == 0 && (nodeContent=aNode.getTextContent()).trim().length()!=0) {
		    	 	content+=nodeContent+" \r\n ";
		     }else{
			     for (int i=0;i<children.getLength();i++){
			    	 	Node child=children.item(i);
				        content+=XPathContentExtraction.traverse(child);
			     }
		     }     
		 return content;
	 }
	 
	 public static String preciseContentExtraction(Document doc, String pquery){
		 	String aContent="";
		 	Node aNode;
		 	NodeList nodes;
		 	nodes=(NodeList)XPathContentExtraction.read(doc, pquery,XPathConstants.NODESET);
		 	if (nodes!=null){
				 for (int i=0;i<nodes.getLength();i++){
				      aNode=nodes.item(i);
				      // Each matched node's text gets an extra line break so separate matches stay
				      // apart.
				      aContent+=traverse(aNode)+"\r\n ";
				 }
		 	}
		 	return aContent;
	 }

}
