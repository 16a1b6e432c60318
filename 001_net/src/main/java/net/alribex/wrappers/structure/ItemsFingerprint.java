/*
 * Turns a parsed HTML document into a structural fingerprint string and runs it on one fetched
 * page. extractFingerprintForItem walks the DOM with a StructureShingleVisitor built with 10 and
 * 8, reads the visitor's int vector and writes each value, narrowed to a byte, into a bracketed
 * comma-separated list. CommonStructureFingerprint compares that form token by token. main
 * downloads a single URL with AsyncHttpFetcher, parses the bytes with DocumentUtil, fingerprints
 * the result and prints it. I/O, extraction and interrupt failures are logged instead of rethrown.
 */
package net.alribex.wrappers.structure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.extraction.util.DocumentUtil;
import net.alribex.extraction.util.document.StructureShingleVisitor;
import net.alribex.extractor.ExtractionException;
import net.alribex.io.http.AsyncHttpFetcher;

import org.w3c.dom.Document;

/**
 * Both members are static, and each call makes its own buffer and visitor, so no state is kept
 * between calls.
 */
public class ItemsFingerprint {
    
    /**
     * A null document yields null rather than an exception, so callers must check for null before
     * handing the result to CommonStructureFingerprint. Otherwise the result is always bracketed.
     */
    public static String extractFingerprintForItem(String url, Document document) throws ExtractionException{
        if(document != null){
            StringBuffer textVector = new StringBuffer();
            // A new visitor is made for each call because it gathers the vector while walkHTML
            // visits the nodes. The vector is therefore read only after the walk has finished.
            StructureShingleVisitor visitor = new StructureShingleVisitor(10, 8);
            DocumentUtil.walkHTML(document, visitor);
            // The vector's length is whatever the visitor produced; the loop below adapts to it
            // and does not assume a fixed size.
            int[] shingle = visitor.getShingleVector();
            textVector.append("[");
            for(int i=0;i<shingle.length;i++)
            {
                // The cast keeps only the low 8 bits as a signed value from -128 to 127. For
                // example, 200 prints as -56, 300 as 44 and 111 as 111. This is why the sample
                // fingerprints in CommonStructureFingerprint.main hold negative numbers. Two
                // different ints can print the same token, and the comparison would then count
                // them as equal.
                textVector.append((byte)shingle[i]);
                // A comma goes only between values. A three-value vector gives "[a,b,c]", a
                // one-value vector gives "[a]" and an empty vector gives "[]".
                if(i != shingle.length-1)
                    textVector.append(",");
            }
            
            textVector.append("]");
            
            return textVector.toString();
        }
        
        // Reached only for a null document. No partial string is built in that case.
        return null;
    }
    
    public static void main(String[] args){
        String url = "http://www.theverge.com/2013/9/3/4688162/bionym-nymi-could-replace-all-your-passwords";
        
        // fetch takes a set of URLs. A one-element set fetches just this page, and the returned
        // map is keyed by the same string.
        HashSet<String> urlList = new HashSet<String>();
        urlList.add(url);
        
        AsyncHttpFetcher scheduler = new AsyncHttpFetcher(10000, 10);
        
        String nymiContainer = "==dividsuper==divclassrowidnetwork-bar==divclassuser==divclasstab==divclassbreaking-news==divclasscolumn==dividnetwork-compare==dividnetwork-bar-flash==divclassleaderboard-adidleaderboard_ad==divclassopen_x_adidopen_x_ad_unit_==dividcontainer==divclassdropdown==divclassdropdowndata-nav-dropdown==divclasssecondarydata-flip3==divclasssecondarydata-flip8==divclasssecondarydata-flip6==divclasssecondarydata-flip4==divclasssecondarydata-flip2==divclasssecondarydata-flip5==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclassdropdowndata-nav-dropdown==divclasssecondarydata-flip3==divclasssecondarydata-flip8==divclasssecondarydata-flip6==divclasssecondarydata-flip4==divclasssecondarydata-flip==divclasssecondarydata-flip2==divclasssecondarydata-flip5==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclassdropdown==divclassdropdownidotv-show-dropdown==divclassdropdown==divclasssection==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclasssection==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclasssection==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclasssection==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclasssection==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclasssearch-box==dividcampaigns_top_hat==dividcontainer-content==divclassinstapaper_body==divclasscolumn==divclassstory-image==divclasssocial-media-column==divclassfb-likedata-layoutbox_countdata-sendfalsedata-show-facesfalsedata-width==divclassg-plusonedata-sizetallidgoogleplus==divclasscolumn==divclasssocial-coldata-sticky-menu{idsticky-menu==divclassui-ribbon-list==dividui-jump-list-panelstyledisplay:==divclasspane==divclassarticle-body==divclassentry-body==divclassvert==divclassliner==divclassopen_x_adidopen_x_ad_unit_==divclasscolumn==divclasssnippet==divclasssset==divclasssnimage==divclasssnippet==divclasssset==divclasscolumn==divclasssset==divclasscolumn==divclasssnimage==divclasscolumn==divclasssnimage==divclasssnimage==divclasssnimage==divclasssnippet==divclasssset==divclasscolumn==divclasssnimage==divclasssnimage==divclasscolumn==divclasssnippet==divclasssset==divclasscolumn==divclasscolumn==divclasssnimage==divclasssset==divclasscolumn==divclasssnimage==divclasssnimage==divclasscolumn==divclasssnippet==divclasssset==divclasscolumn==divclasssnimage==divclasscolumn==divclasssnimage==divclasssnippet==divclasssnimage==divclasssnippet==divclasssset==divclasscolumn==divclasssnimage==divclasssnimage==divclasssnimage==divclasscolumn==divclasssnimage==divclassgalleryidgallery==divclassmain-pic==divclasscolumn==divclasscolumn==divclasscolumn==divclasscolumn==divclasssnippet==divclasssset==divclasscolumn==divclasssset==divclasscolumn==divclasssnimage==divclasscolumn==divclasssnimage==divclasssnimage==divclasssnippet==divclasssset==divclasscolumn==divclasssnimage==divclasssnimage==divclasssnimage==divclasscolumn==divclasssnimage==divclasssnippet==divclasssset==divclasscolumn==divclasssnimage==divclasscolumn==divclasssnimage==divclasssnimage==divclasssnippet==divclasssset==divclasscolumn==divclasssnimage==divclasssnimage==divclasscolumn==divclasssnippet==divclasssset==divclasssnimage==divclasssnippet==divclasssset==divclasscolumn==divclasscolumn==divclasssnimage==divclasssnimage==divclasssnimage==divclasssnippet==divclasscolumn==divclassbreaker-bodyidwrapup-products==divclasspane==divclassslider==divclasscolumn==divclassimage-wrap==divclasscolumn==divclassimage-wrap==dividscorecard-container==divclassscorecardidproduct-==divclasssset==divclasscolumn==divclasscolumnstylepadding-right:==divclasscolumn==divclassproduct-score-box==divclasscolumn==divclasscolumn==divclasssset==divclasscolumnstylemargin-right:20px;==divclasscolumn==divclasssset==divclasscolumn==divclassscorecardidproduct-==divclasssset==divclasscolumn==divclasscolumnstylepadding-right:==divclasscolumn==divclassproduct-score-box==divclasscolumn==divclasscolumn==divclasssset==divclasscolumnstylemargin-right:20px;==divclasscolumn==divclasssset==divclasscolumn==divclasscomments==divclasscolumn==divclasscomments_wrapperidcomments==divclasscolumn==divclassvert==divclassliner==divclassopen_x_adidopen_x_ad_unit_==divclasssticky-banner==divclassopen_x_adidopen_x_ad_unit_==divclassbtf-leaderboard==divclassopen_x_adidopen_x_ad_unit_==divclasscolumn==divclasscolumn==divclasscolumn==divclasscolumn==divclasssite-by==divclassanalyticsidcommunity_analytics";
        
        String moduleContainer = "==dividsuper==divclassrowidnetwork-bar==divclassuser==divclasstab==divclassbreaking-news==divclasscolumn==dividnetwork-compare==dividnetwork-bar-flash==divclassleaderboard-adidleaderboard_ad==divclassopen_x_adidopen_x_ad_unit_==dividcontainer==divclassdropdown==divclassdropdowndata-nav-dropdown==divclasssecondarydata-flip3==divclasssecondarydata-flip8==divclasssecondarydata-flip6==divclasssecondarydata-flip4==divclasssecondarydata-flip2==divclasssecondarydata-flip5==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclassdropdowndata-nav-dropdown==divclasssecondarydata-flip3==divclasssecondarydata-flip8==divclasssecondarydata-flip6==divclasssecondarydata-flip4==divclasssecondarydata-flip==divclasssecondarydata-flip2==divclasssecondarydata-flip5==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclasssecondarydata-flip==divclassdropdown==divclassdropdownidotv-show-dropdown==divclassdropdown==divclasssection==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclasssection==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclasssection==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclasssection==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclasssection==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclassforum==divclasstext==divclasssearch-box==dividcampaigns_top_hat==dividcontainer-content==divclassinstapaper_body==divclasscolumn==divclassstory-image==divclasssocial-media-column==divclassfb-likedata-layoutbox_countdata-sendfalsedata-show-facesfalsedata-width==divclassg-plusonedata-sizetallidgoogleplus==divclasscolumn==divclasssocial-coldata-sticky-menu{idsticky-menu==divclassui-ribbon-list==dividui-jump-list-panelstyledisplay:==divclasspane==divclassarticle-body==divclassentry-body==divclassvert==divclassliner==divclassopen_x_adidopen_x_ad_unit_==divclasscolumn==divclasssnippet-n==divclassg-==divclasssnippet-n==divclasssnippet-n==divclassg-==divclasssnippet-n==divclassg-==divclasssnippet-n==divclasssnippet-n==divclassg-==divclasssnippet-n==divclassg-==divclasssnippet==dividscorecard-container==divclassscorecardidproduct-==divclasssset==divclasscolumn==divclasscolumnstylepadding-right:==divclasscolumn==divclassproduct-score-box==divclasscolumn==divclasscolumn==divclasssset==divclasscolumnstylemargin-right:20px;==divclasscolumn==divclasssset==divclasscolumn==divclasscomments==divclasscolumn==divclasscomments_wrapperidcomments==divclasscolumn==divclassvert==divclassliner==divclassopen_x_adidopen_x_ad_unit_==divclasssticky-banner==divclassopen_x_adidopen_x_ad_unit_==divclassbtf-leaderboard==divclassopen_x_adidopen_x_ad_unit_==divclasscolumn==divclasscolumn==divclasscolumn==divclasscolumn==divclasssite-by==divclassanalyticsidcommunity_analytics";

        try {
            // fetch declares InterruptedException, caught below, so it may wait for the
            // asynchronous download before returning the map from each URL to its raw body bytes.
            Map<String,byte[]> content  = scheduler.fetch(urlList, 1);
            // The new URL is discarded. Its only effect is a syntax check: a malformed string
            // throws MalformedURLException, an IOException, which the first catch handles.
            new URL(url);
            // If the page is missing from the map, docContent is null. The ByteArrayInputStream
            // constructor then throws NullPointerException, which none of the catches below
            // handle.
            byte[] docContent = content.get(url);
            ByteArrayInputStream bis = new ByteArrayInputStream(docContent);
            
            // DocumentUtil parses the raw bytes into a DOM before fingerprinting. An
            // ExtractionException from the fingerprint step goes to the second catch.
            String fingerPrint = extractFingerprintForItem(url, DocumentUtil.getInstance().getDocument(bis));
            
            System.out.println("fingerprint="+fingerPrint);
            
        } catch (IOException ex) {
            // Each failure is logged at SEVERE with no message and only the exception, and main
            // then returns without printing a fingerprint.
            Logger.getLogger(ItemsFingerprint.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExtractionException ex) {
            Logger.getLogger(ItemsFingerprint.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            // An InterruptedException from the wait in fetch is logged the same way as the other
            // failures.
            Logger.getLogger(ItemsFingerprint.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
