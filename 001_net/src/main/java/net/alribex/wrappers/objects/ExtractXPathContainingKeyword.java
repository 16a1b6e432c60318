/*
 * Finds elements whose attribute values contain a keyword and pulls text from them by rebuilding
 * each element's path from the root. contentExtraction runs the attribute query. getPathFromNode
 * stacks each match with its ancestors, and constructSignature pops them root-first into a path.
 * XPathReader.contentExtraction then reads content at that path, and the pieces are joined. The
 * test methods and main run this and a visitor-based search on a page fetched over the network,
 * printing timings and results.
 */
package net.alribex.wrappers.objects;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.alribex.extraction.util.DocumentUtil;
import net.alribex.extraction.util.document.TextContentExtractionVisitor;
import net.alribex.extraction.util.document.TextFinderVisitor;
import net.alribex.extractor.ExtractionException;
import net.alribex.forest.technique.XPathReader;
import net.alribex.forest.util.ElementIdentifier;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtractXPathContainingKeyword extends PatternsExtraction{

    /**
     * Returns the extracted pieces joined, each one followed by a CR LF and a space, or an empty
     * string when no attribute matches. The keyword goes through xpathLiteral so quotes in it
     * cannot break the query. On an XPath error, the error is logged and the text gathered so far
     * is returned.
     */
    public static String contentExtraction(Document doc, String keyword){
        String extracted = "";
        long now = System.currentTimeMillis();
        String attributeQuery= "//*[@*[contains(.,"
            +xpathLiteral(keyword)
            +")]]";
        String query = "//*[text()[contains(.,"
            +xpathLiteral(keyword)
            +")]]";


        NodeList result = null;
        XPath xpathEngine = XPathFactory.newInstance().newXPath();
        org.w3c.dom.Node keywordNode;
        String keywordPath =null;
        String out =null;
        try {
         XPathExpression xPathExpression = xpathEngine.compile(attributeQuery);
          result = (NodeList) xPathExpression.evaluate(doc, XPathConstants.NODESET);
          for (int index = 0; index < result.getLength(); index++) {
            keywordNode = result.item(index);
            keywordPath = getPathFromNode(keywordNode);
            System.out.println("\n-->path="+keywordPath);
            out = XPathReader.contentExtraction(doc, keywordPath);
            extracted += out + "\r\n ";
          }

         // Elapsed time covers the query plus the path rebuilding and extraction for all matches.
         long still= System.currentTimeMillis() - now;
         System.out.println("total time for direct keyword match and reverse path building="+still);

        } catch (XPathExpressionException ex) {
            Logger.getLogger(XPathReader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return extracted;
    }

    /**
     * Builds an XPath string literal for the given text, whatever quotes it holds.
     */
    private static String xpathLiteral(String value){
        // A null value becomes the text null through String.valueOf, so it is searched literally.
        String text = String.valueOf(value);
        // XPath 1.0 string literals have no escape character, so the quote kind is chosen to avoid
        // the one in the text: it's becomes "it's" and say "hi" becomes 'say "hi"'.
        if (!text.contains("'")) {
            return "'" + text + "'";
        }
        if (!text.contains("\"")) {
            return "\"" + text + "\"";
        }
        // With both quote kinds present, the text is split at each apostrophe and rebuilt with
        // concat: a'b"c becomes concat('a',"'",'b"c').
        return "concat('" + text.replace("'", "',\"'\",'") + "')";
    }

    /**
     * Stacks the node and its ancestors up to, but not including, the document node; the outermost
     * ancestor ends on top, so constructSignature emits the path from the root down.
     */
    private static String getPathFromNode(Node n){
        Stack<ElementIdentifier> deis = new Stack<>();
        deis.push(new ElementIdentifier(n));
        System.out.println("\npushing-->"+n.getNodeName()+" :: "+getAttributesString(n));
        // walk up to the document node, collecting the ancestors
        Node parent = n.getParentNode();
        while (null != parent && parent.getNodeType() != Node.DOCUMENT_NODE) {
            ElementIdentifier dei = new ElementIdentifier(parent);
            deis.push(dei);
            System.out.println("\npushing-->"+parent.getNodeName()+" :: "+getAttributesString(parent));
            parent = parent.getParentNode();
        }
        return constructSignature(deis);
    }

    /**
     * Pops the outermost element first and concatenates each ElementIdentifier clue; a clue that
     * holds an opening bracket gets a closing one appended. The call empties the stack it is
     * given.
     */
    private static String constructSignature(Stack<ElementIdentifier> deis){
        StringBuffer signature = new StringBuffer();
        Object obj = null;
        while (!deis.isEmpty() && null != (obj = deis.pop())) {
            ElementIdentifier node = (ElementIdentifier) obj;
            String clue = node.getElemClue();
            signature.append(clue.contains("[") ? clue + "]" : clue);
        }
        return signature.toString();
    }


/**
 * Times the two phases separately: walking the DOM with TextFinderVisitor to choose an XPath, then
 * reading content at that XPath.
 */
private void testMoritzXPathMethod(Document doc)
            throws ExtractionException, IOException
    {
/**
* Extracting the xpath that points to the string containing the
* keyword "Description".
*/
        System.out.println("***************TEST1****************************");
        long tfvInitial = System.currentTimeMillis();
        TextFinderVisitor tfv = new TextFinderVisitor("Description", doc);
        DocumentUtil.walkHTML(doc, tfv);
        String xpathForKeyword = tfv.getBestXPath();
        System.out.println("XPath with NodeFinder is="+xpathForKeyword);
        long tfvFinal = (System.currentTimeMillis() - tfvInitial);
        System.out.println("XPathFinder took time : " + tfvFinal + " ms.");

 /**
* Try out whether it extracts the correct text.
*/
        long extractMoInitial = System.currentTimeMillis();
        String extracted = XPathReader.contentExtraction(doc, xpathForKeyword);
        long extractMoFinal = (System.currentTimeMillis() - extractMoInitial);
        System.out.println("\n**extracted with pathFinder="+extracted+"\n in: " + extractMoFinal +" ms.");
}

private static void testMyMethod(Document doc){
 /**
* Extracting the content of the nodes whose attributes contain the
* keyword "creative".
*/
        System.out.println("***************TEST2****************************");
        // Matching looks only in attribute values, not in element text, so a page that shows
        // creative only as text yields nothing here.
        String extracted = contentExtraction(doc,"creative");
        System.out.println("extractedContent=>>>>"+extracted);
}

private void testAlternativeMethof(Document doc){
    System.out.println("***************TEST3****************************");
    TextContentExtractionVisitor tceV = new TextContentExtractionVisitor();

}

 /**
  * Fetches one fixed page, parses it as UTF-8 and runs only the attribute-keyword test; fetch and
  * parse failures are logged and not rethrown.
  */
 public static void main(String [] args)  {
        URL testUrl;
        Document doc;
        try {
            testUrl = new URL("http://www.stocklib.com/image_info.php?cid=123rf&id=208002");
            doc = DocumentUtil.getInstance().getDocument(testUrl.openStream(), "UTF-8");
            testMyMethod(doc);
        } catch (MalformedURLException ex) {
            Logger.getLogger(ExtractXPathContainingKeyword.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExtractionException ex) {
            Logger.getLogger(ExtractXPathContainingKeyword.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ExtractXPathContainingKeyword.class.getName()).log(Level.SEVERE, null, ex);
        }

 }


}
