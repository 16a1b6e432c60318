/*
 * Parses an RSS, RDF or Atom stream with ROME. For each entry whose link parses, it keeps the URL,
 * title and description as an ItemMetadata. parseFeed also records the channel link as a URL.
 * Results accumulate across calls in one list that getItems, getItemUrls and getNbOfItems read.
 * isParseable only builds and returns the feed, and getFeedTimestamp derives a timestamp string
 * from a feed URL.
 */
package net.alribex.forest.feeds;

import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.extractor.ExtractionException;
import net.alribex.forest.util.TimestampProcessing;

/**
 * A feed parser that parses the items of a RSS/RDF file
 * 
 */
public class FeedParser {

    /**
     * Stays null until a parse yields a valid or repaired channel link. A later parse whose link
     * cannot be used keeps the previous value.
     */
    private URL channelUrl = null;

    /**
     * Every parseFeed call appends here, and nothing clears it, so one instance used on two feeds
     * holds both feeds' items.
     */
    private ArrayList<ItemMetadata> itmd = new ArrayList<ItemMetadata>();

    /**
     * Either returns the built feed or throws. XmlReader reads the given stream, so a later
     * parseFeed needs a fresh stream.
     */
    public SyndFeed isParseable(InputStream is) throws IllegalArgumentException,
            FeedException, IOException{
                   SyndFeedInput input = new SyndFeedInput();
                   return input.build(new XmlReader(is));
        
    }

     /**
     * Parses the FEED to retrieve the Items
     * 
     * @param is the Feed
     */
    public void parseFeed(InputStream is) throws ExtractionException {
        // IOException, IllegalArgumentException and FeedException are logged and swallowed, so on
        // those failures the method returns normally and adds no items. Only ExtractionException
        // reaches the caller.
        try {
            //Populates the feed with the contents
            SyndFeedInput input = new SyndFeedInput();
            SyndFeed feed = input.build(new XmlReader(is));
            if(!feed.toString().isEmpty()){

                String chlink = feed.getLink();
                try {
                    channelUrl = new URL (chlink);
                } catch (MalformedURLException ex) {
                    System.out.println("malformed channel link ="+ chlink);
                    if (chlink != null && !chlink.contains("www")){
                        try {
                            channelUrl = new URL ("http://www."+ chlink +".com");
                        } catch (MalformedURLException ex1) {
                            throw new ExtractionException("Feed channel link is not valid.");
                        }
                    }
                }
                List<SyndEntry> items = feed.getEntries();
                // A feed with no entries is rejected before any item is stored.
                if (items.isEmpty()){
                    throw new ExtractionException("!!!The list of items is empty after parsing. Automatically-generated feed.");
                }
                else {
                    for (SyndEntry item : items) {
                        try {
                            // A null or unparseable entry link throws MalformedURLException, so
                            // that entry is skipped with a printed message. A null title or
                            // description is stored as "".
                            URL u = new URL(item.getLink());
                            SyndContent descrip = item.getDescription();
                            //get everything that the item of each channelfeed is composed of
                            ItemMetadata itm = new ItemMetadata(u,
                                    (item.getTitle() != null ? item.getTitle() : ""),
                                    (descrip != null ? descrip.getValue() : ""));
                            itmd.add(itm);
                        } catch (MalformedURLException ex) {
                            System.out.println("One of the items doesn't have a link.");
                        }
                    }
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(FeedParser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(FeedParser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FeedException ex) {
            Logger.getLogger(FeedParser.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public URL getChannel() {
        return channelUrl;
    }

    public int getNbOfItems() {
        return itmd.size();
    }

    /**
     * For a URL containing "mph", every ASCII letter, slash, dot and colon in the whole URL, host
     * included, is removed. A URL whose only digits are 123 in its path yields "123". Any other
     * URL gets the current day's timestamp from TimestampProcessing.
     */
    public String getFeedTimestamp(URL feedUrl) {
        String feedTStamp;
        if (feedUrl.toString().contains("mph")) {
            feedTStamp = feedUrl.toString().replaceAll("[a-zA-Z/.:]", "");
        } else {
            feedTStamp = TimestampProcessing.getDayTimestamp(TimestampProcessing.now());
        }
        return feedTStamp;
    }

    /**
     * Returns one URL per stored item in list order. None is null, because parseFeed stores only
     * parsed links.
     */
    public ArrayList<URL> getItemUrls() {
        ArrayList<URL> webpages = new ArrayList<URL>();
        Iterator<ItemMetadata> itm = getItems().iterator();
        while(itm.hasNext()){
            webpages.add(itm.next().getArticleUrl());
        }
        return webpages;
    }

    public ArrayList<ItemMetadata> getItems() {
        return itmd;
    }

    /**
     * Manual run that opens a fixed local file URL, parses it and prints the stored items. Every
     * failure is only logged.
     */
    public static void main(String args[]) {
        URL u;

        try {
            u = new URL("file:////home/jdoe/WORKSPACE/MERCURIAL/IMPlatform/IMExtraction/src/test/resources/feed.xml");
            FeedParser f = new FeedParser();
            try {
                f.parseFeed(u.openStream());
                System.out.println(f.getItems());
            } catch (ExtractionException ex) {
                Logger.getLogger(FeedParser.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(FeedParser.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(FeedParser.class.getName()).log(Level.SEVERE, null, ex);
        }


    }
}
