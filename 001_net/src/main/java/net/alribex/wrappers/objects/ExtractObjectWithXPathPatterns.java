/*
 * Fetches web pages, counts the path steps of elements whose attributes mention comments or
 * reactions, and picks the top pattern as an XPath for extracting those parts. main sets the order
 * of calls. getDocs turns URLs into DOM documents, and applyOnSource runs the comment query on
 * each one through the inherited evaluateXPath, which fills the shared nodes map.
 * getBestXPathPattern then ranks that map, and the chosen XPath is applied to every document. The
 * map belongs to the instance, so counts add up over all documents given to one object.
 */
package net.alribex.wrappers.objects;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import net.alribex.extractor.ExtractionException;
import net.alribex.forest.util.HtmlToXml;
import net.alribex.wrappers.util.ElemId;
import net.alribex.wrappers.util.Pattern;
import net.alribex.wrappers.util.XPathContentExtraction;

import org.htmlcleaner.TagNode;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Finds the most frequent XPath patterns among the nodes whose attributes
 * mention comments or reactions.
 */

public class ExtractObjectWithXPathPatterns extends PatternsExtraction{

    /**
     * Selects every element that has at least one attribute whose value contains the substring
     * comment or reactions; contains() is case-sensitive, so a value such as Comments does not
     * match.
     */
    private static final String commentXPath="//*[@*[contains(., 'comment') or contains(., 'reactions')]]";

    private static final String articleXPath="//*[@class[contains(., 'article')]]";

    /**
     * keys must not be null, since setXPathElements loops over the keyword set for every path
     * step; the fresh map makes each instance start its counts at zero.
     */
    public ExtractObjectWithXPathPatterns(HashSet<String> keys){
        keywords= keys;
        nodes = new HashMap();

    }
    /**
     * Runs only the comment query; null documents are skipped, and every match adds weight to the
     * entries in nodes.
     */
    private void applyOnSource(HashSet<Document> nodeDocs){
        for (Document doc : nodeDocs){
            if (doc!=null){
                evaluateXPath(doc, commentXPath);
            }
        }
    }

    /**
     * Returns null when no path step was counted; otherwise it returns the XPath of the first
     * Pattern after sorting, with one extra slash in front.
     */
    private String getBestXPathPattern(){
        ArrayList<Pattern> patterns = new ArrayList();
        HashMap<ElemId, Integer> results = this.getXPathElements();
        Iterator it = results.keySet().iterator();
        int nbOcc,counter = 0;
        Pattern pat;
        ElemId eid;
        while (it.hasNext()){
            eid = (ElemId) it.next();
            nbOcc = results.get(eid);
            // Each map entry becomes one Pattern that carries its step identifier and accumulated
            // weight; the order comes from Pattern's own comparison, so the winner is whatever
            // that ordering puts at index 0.
            pat = new Pattern(eid,nbOcc);
            patterns.add(pat);
        }
        System.out.println("\n\nSORTED:");
        Collections.sort(patterns);
        counter=0;

        // Prints at most the first five sorted patterns for inspection; the returned XPath does
        // not depend on this loop.
        Iterator sortedIt = patterns.iterator();
       while (sortedIt.hasNext()){
           if (counter < 5){
                counter++;
                System.out.println((Pattern)sortedIt.next());
            }
            else
                break;
        }

        String bestClue = null;
        Pattern best;
        if (!patterns.isEmpty()){
            best = patterns.get(0);
            bestClue = "/"+ best.getXPath();
        }
        return bestClue;
    }

    /**
     * Fetches each URL, cleans the HTML body with HtmlToXml and converts it to a DOM document
     * decoded as UTF-8. A URL that fails to parse, open or convert is logged and left out, so the
     * returned set may hold fewer documents than URLs, or none.
     */
    private static HashSet<Document> getDocs(HashSet<String> urls){
        HashSet<Document> docs = new HashSet();
        Document doc;
        URL testUrl;
        for (String url : urls) {
            try {
                testUrl = new URL(url);
                HtmlToXml body = new HtmlToXml();
                body.setXmlDocument(testUrl.openStream(), "UTF-8");
                TagNode cbody = body.getCleanedBody();
                doc = HtmlToXml.getDocumentFromNode(cbody, "UTF-8");
                docs.add(doc);
            } catch (MalformedURLException e1) {
                Logger.getLogger(ExtractObjectWithXPathPatterns.class.getName()).log(Level.SEVERE, null, e1);
            } catch (ExtractionException ex) {
                Logger.getLogger(ExtractObjectWithXPathPatterns.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ExtractObjectWithXPathPatterns.class.getName()).log(Level.SEVERE, null, ex);
            } catch (SAXException ex) {
                Logger.getLogger(ExtractObjectWithXPathPatterns.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ParserConfigurationException ex) {
                Logger.getLogger(ExtractObjectWithXPathPatterns.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return docs;
    }


    /**
     * Demo run with the keyword Hallway and one fixed page: path steps whose text holds Hallway
     * weigh more, and nothing is extracted when no pattern was found.
     */
    public static void main(String [] args){
        HashSet<String> keywords = new HashSet(Arrays.asList("Hallway"));
        HashSet<String> urls = new HashSet();
        urls.add("http://www.buzzfeed.com/someauthor/things-you-obviously-need-in-your-new-home");
        HashSet<Document> docs = getDocs(urls);
        ExtractObjectWithXPathPatterns cextr = new ExtractObjectWithXPathPatterns(keywords);
        cextr.applyOnSource(docs);
        String bestClue = cextr.getBestXPathPattern();
        if (bestClue != null){
            System.out.println("bestClueIs = "+ bestClue);
            for (Document doc : docs){
                if (doc!=null){
                    String extracted = XPathContentExtraction.preciseContentExtraction(doc, bestClue);
                    System.out.println("extracted="+extracted+"\n\n");
                }
            }
        }
    }
}
