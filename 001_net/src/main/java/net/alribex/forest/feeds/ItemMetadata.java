/*
 * Has no setters and holds an item's article URL, title and description as FeedParser builds them.
 * getTitle turns a null title into "". toString prints all three, passing the description through
 * TermsProcessing.getHtmlStripped.
 */
package net.alribex.forest.feeds;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.textmining.nlp.TermsProcessing;

public class ItemMetadata {

    private URL articleUrl;
    private String title;
    private String description;

    public ItemMetadata(URL u, String t, String d) {
        articleUrl = u;
        description = d;
        title = t;
    }

    public String getTitle() {
        return (title == null ? "" : title);
    }

    public String getDescription() {
        return description;
    }

    public URL getArticleUrl() {
        return articleUrl;
    }

    @Override
    public String toString() {
        String print = "";
        // The whole right-hand side is evaluated before the +=. Any exception, for example from
        // stripping the description, therefore leaves print as "" and is only logged.
        try {
            print += "\n\n-->link=" + getArticleUrl()
                    + (getTitle() == null ? "\nnull title" : "\n-->title=" + getTitle())
                    + "\n-->description=" + TermsProcessing.getHtmlStripped(getDescription());
        } catch (Exception e) {
            Logger.getLogger(ItemMetadata.class.getName()).log(Level.SEVERE, null, e);
        }
        return print;
    }
}
