/*
 * Base class for pattern finders: turns each element matched by an XPath into a root-to-node path
 * and counts every step of that path, with extra weight for steps whose text holds a keyword.
 * nodes and keywords have no default, so a subclass must set both before evaluateXPath runs.
 * evaluateXPath feeds each non-script match to setXPathElements, which adds to nodes, and
 * getXPathElements hands out that same map for ranking. detail evaluates a chosen XPath on a
 * document and prints what it selects.
 */
package net.alribex.wrappers.objects;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.alribex.extraction.util.XPathUtil;
import net.alribex.forest.technique.XPathReader;
import net.alribex.wrappers.util.ElemId;
import net.alribex.wrappers.xpath.XPathOfDomNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PatternsExtraction {
    /**
     * Weight of each path step: the sum of the boosts from every time an equal ElemId was
     * recorded.
     */
    protected HashMap<ElemId, Integer> nodes;
    /**
     * Substrings that raise a step's weight when they appear in its text content.
     */
    protected HashSet<String> keywords;

    /**
     * Formats each attribute as name, value and content; in DOM, getAttributes is null for
     * non-element nodes, so those nodes give an empty string.
     */
    protected static String getAttributesString(Node n){
        //get attributes
        NamedNodeMap attributes = n.getAttributes();
        String attAux = "";
        if (attributes != null){
            for (int i=0; i< attributes.getLength(); i++){
                Node attr = attributes.item(i);
                attAux += "name="+ attr.getNodeName()+ ", value= "+attr.getNodeValue() +", content="+attr.getTextContent()+"; ";
            }
        }
        return attAux;
    }

    /**
     * Returns the path signature for n, or null when n is null. As a side effect it adds one
     * weighted entry to nodes for each step of the path, so calling it twice for the same node
     * counts that node twice.
     */
    public String setXPathElements(Node n){
        StringBuffer signature = new StringBuffer();
        if (null == n) return null;
        Node parent = null;
        Stack hierarchy = new Stack();
        hierarchy.push(n);
        short level;
        parent = n.getParentNode();
        // The document node is excluded, so the root element is the last one pushed and the first
        // one popped.
        while (null != parent
                && parent.getNodeType() != Node.DOCUMENT_NODE) {
            hierarchy.push(parent);
            parent = parent.getParentNode();
        }
        boolean handled;
        Node prev_sibling;
        int prev_siblings;
        StringBuffer buffer = null;
        Object obj = null;
        level = 0;
        while (!hierarchy.isEmpty()
                && null != (obj = hierarchy.pop())) {
            Node node = (Node) obj;
            String pathElemText = node.getTextContent();
            handled = false;
            buffer = new StringBuffer();
            level++;
            String nodeName = node.getNodeName() == null ? node.getLocalName()
                    : node.getNodeName();
            // The first step popped, the root element, is written as //name with no predicate;
            // later element steps start with a single slash.
            if (signature.length() == 0){
                buffer.append("//" + nodeName);
            }
            else{
               //IF elemn node 
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element e = ( Element) node;
                    buffer.append( "/");
                    buffer.append( nodeName);
                    // add attr [@attr='value']
                    if (node.hasAttributes()) {
                        // Only one predicate is used, chosen in the order id, class, name; an
                        // element with both id and class is identified by its id alone.
                        if (e.hasAttribute("id")) {
                            buffer.append( "[@id='"
                                    + e.getAttribute("id") + "']");
                            handled = true;
                        } else if (e.hasAttribute("class")) {
                            buffer.append( "[@class='"
                                    + e.getAttribute("class") + "']");
                            handled = true;
                        } else if (e.hasAttribute("name")) {
                            buffer.append( "[@name='"
                                    + e.getAttribute("name") + "']");
                            handled = true;
                        //any other attributes
                        }
                        else {

                            // Without id, class or name, every attribute the element carries goes
                            // into the predicate, in the order the attribute map lists them.
                            NamedNodeMap attributes= node.getAttributes();
                            String auxAttr = "[";
                            for (int i=0; i<attributes.getLength();i++){
                                Node attribute= attributes.item(i);
                                // Several attributes are joined with "and",
                                // for example [@a='1' and @b='2'].
                                if (i > 0) auxAttr+= " and ";
                                auxAttr+= "@"+attribute.getNodeName()+"='"+attribute.getNodeValue()+"'";
                            }
                            auxAttr+="]";
                            buffer.append(auxAttr);
                            handled = true;
                        }
                    }
                    // else: ordinal number
                    if (!handled) {
                        // An element without attributes gets a 1-based position counted among
                        // earlier siblings of the same node type whose name matches
                        // case-insensitively: a body after a head sibling gets [1], and the third
                        // li gets [3].
                        prev_siblings = 1;
                        prev_sibling = node.getPreviousSibling();
                        while (null != prev_sibling) {
                            if (prev_sibling.getNodeType() == node.getNodeType()
                                    && prev_sibling.getLocalName().equalsIgnoreCase(
                                    nodeName)) {
                                prev_siblings += 1;
                            }
                            prev_sibling = prev_sibling.getPreviousSibling();
                        }
                        buffer.append( "[" + prev_siblings
                                + "]");
                    }
                }
            }
            String clue = buffer.toString();
            signature.append(clue);
            // The step is keyed with its depth (1 for the root element) and its full text content,
            // which in DOM includes the text of all descendants.
            ElemId eid = new ElemId(clue,level,pathElemText);
            //boosting the value of the nodes containing a keyword
            int boost = 1;
            for (String keyword : this.keywords){
                if (pathElemText.contains(keyword)){
                    boost = 5;
                    break;
                }
            }
            // Repeated steps accumulate: an equal ElemId seen once without a keyword and once with
            // one ends at 1 + 5 = 6.
            if (nodes.containsKey(eid)){
                nodes.put(eid,nodes.get(eid)+boost);
            }
            else nodes.put(eid,new Integer(boost));
        }

        // For example, a div with class c inside a body without attributes gives
        // //html/body[1]/div[@class='c'].
        return signature.toString();
    }

    public HashMap<ElemId, Integer> getXPathElements(){
        return this.nodes;
    }

    /**
     * Compiles and evaluates path on doc, then records every matched node whose name is not
     * script; terminalPath is only printed. Any exception, even one thrown in the middle of the
     * loop, is logged and stops the loop, and the counts from earlier nodes stay in nodes.
     */
    protected void evaluateXPath(Document doc, String path){
        XPath xpathEngine = XPathFactory.newInstance()
                .newXPath();
        String attrAux;
        try {
            XPathExpression xPathExpression = xpathEngine.compile(path);
            NodeList dataObjects =(NodeList) xPathExpression.evaluate(doc,XPathConstants.NODESET);
            Node n;
	    String terminalPath;
            if (dataObjects != null){
                for (int j=0; j<dataObjects.getLength();j++){
                    n = dataObjects.item(j);
                    attrAux = getAttributesString(n);
                    if (!n.getNodeName().equals("script")) {
			terminalPath = XPathOfDomNode.getXPath(n);
			if (terminalPath.startsWith("//")){
                        	terminalPath = "//"+terminalPath;
                    	}
			System.out.println("terminalPath=" + terminalPath);
			
			System.out.println("studying node -->" + n.getNodeName() + " hattrs= " + attrAux );
				String signature = setXPathElements(n);
                        System.out.println("\nsignature = "+signature);
            	    }
		}
	    }		
            
        } catch (XPathExpressionException ex) {
            Logger.getLogger(ExtractObjectWithXPathPatterns.class.getName()).log(Level.SEVERE, null, ex);
        }
		catch (Exception ex) {
			Logger.getLogger(ExtractObjectWithXPathPatterns.class.getName()).log(Level.SEVERE, null, ex);
		}
    }

    /**
     * Evaluates bestClue through XPathUtil and prints each selected node with its attributes and
     * its serialised form, then prints their text contents joined by spaces; errors are logged,
     * and the text gathered so far is still printed.
     */
    protected void detail(Document doc, String bestClue){
        NodeList resultNodes = null;
        String textAux  ="";
        try {
            resultNodes = XPathUtil.evaluateXPath(bestClue, doc);
            if (resultNodes != null){
                System.out.println("found  :: "+resultNodes.getLength()+ " results.");
                for (int i=0; i< resultNodes.getLength(); i++){
                    Node result = resultNodes.item(i);
                    System.out.println("result node -->"+result.getNodeName()+" --- "+ getAttributesString(result));
                    textAux += result.getTextContent()+ " ";
                    System.out.println("TRANSFORMER :: " + XPathReader.transformer(result));
                }

            }
        } catch (Exception ex) {
            Logger.getLogger(ExtractObjectWithXPathPatterns.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("\n\n for doc");
        System.out.println("result[text] =  " + textAux);
    }
}
