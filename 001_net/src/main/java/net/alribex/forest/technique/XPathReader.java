package net.alribex.forest.technique;

import java.io.IOException;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * Class that extract elements form a wrapper.
 * the input is a file descriptor of a clue detection technique,
 * the output is a list of pieces of web pages that are extracted.
 *  
 */ 


public class XPathReader {  
    
    private Document xmldoc;
    private XPath xpath;
    private String innerXML;

    public  XPathReader(String ipath){
        // The path is concatenated directly, so ipath must end with a separator or a file name
        // prefix.
        String xmlFile = ipath + "CDT.xml";
        try {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // no external entities or DTDs are resolved while parsing
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setExpandEntityReferences(false);
                // If parsing fails, xmldoc stays null and the error is only logged, so read()
                // later returns null.
                xmldoc = dbf.newDocumentBuilder().parse(xmlFile);
            } catch (SAXException ex) {
                Logger.getLogger(XPathReader.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(XPathReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(XPathReader.class.getName()).log(Level.SEVERE, null, ex);
        }
        xpath = XPathFactory.newInstance().newXPath();
    }
    
    /**
     * Returns null when the query does not compile or evaluate, and the error is logged instead of
     * thrown.
     */
    public static NodeList executeXPath(Document doc,String query){
      // Create XPathFactory object
      XPathFactory xpathFactory = XPathFactory.newInstance();
      // Create XPath object
      XPath xpathEngine = xpathFactory.newXPath();
      XPathExpression xPathExpression = null;
      NodeList nodesList = null;
      try {
            xPathExpression = xpathEngine.compile(query);
            nodesList = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
     } catch (XPathExpressionException e) {
            Logger.getLogger(XPathReader.class.getName()).log(Level.SEVERE, null, e);
     }
      return nodesList;
    }
    
    /**
     * 
     * Extract the content corresponding to a certain xpath expression
     * evaluated on the given document.
     */
    public static String contentExtraction(Document doc,String query){  
        Node n;
        String extracted = "";
        NodeList dataObjects;
        dataObjects = executeXPath(doc,query);
        if(dataObjects!=null){
            for (int index = 0; index < dataObjects.getLength(); index++) {
                n = dataObjects.item(index);
                // Each match's text is followed by CRLF and a space. No match, or a failed query,
                // yields an empty string.
                extracted += n.getTextContent()+"\r\n ";
            }
    }
        return extracted;
    }
   /**
     * 
     * Evaluate an xpath expression on the loaded document, returning
     * a result of the requested type, or null on failure.
     */
    public Object read(String qexpression, QName returnType){  
       try{
            XPathExpression xPathExpression = xpath.compile(qexpression);
            return xPathExpression.evaluate(xmldoc,returnType);      
       } catch (XPathExpressionException ex) {
            Logger.getLogger(XPathReader.class.getName()).log(Level.SEVERE, null, ex);
        }catch(Exception ex) {
            Logger.getLogger(XPathReader.class.getName()).log(Level.SEVERE, null, ex);         
        }

       return null;
    }

    
    /**
   * This method bridge the content extraction between DOM and String
     * 
     */
   public static String transformer(Node node){
     String result ="";
     try {
       TransformerFactory transFactory = TransformerFactory.newInstance();
       Transformer transformer = transFactory.newTransformer();
       StringWriter buffer = new StringWriter();
       // The output is the node's markup without an XML declaration. On transform failure the
       // empty string is returned.
       transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
       transformer.transform(new DOMSource(node), new StreamResult(buffer)); 
       result = buffer.toString(); // Contains the matching HTML Element
     } catch (TransformerException ex) {
       Logger.getLogger(XPathReader.class.getName()).log(Level.SEVERE, null, ex);
     }
       return result;
    }

public String getInnerXML() {
    return innerXML;
}
}
