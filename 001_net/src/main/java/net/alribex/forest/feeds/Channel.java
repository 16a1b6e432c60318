/*
 * Holds one feed channel's metadata and the Item objects built from its entries, filled from a
 * ROME SyndFeed. setChannel copies the feed-level fields, then turns the feed's link into a URL,
 * repairing it when it does not parse. Only after that does it call setItems, because each entry
 * link is resolved against that channel link. getChannelInfo and toString render the stored state
 * as text, with each item appended after the channel block.
 */
package net.alribex.forest.feeds;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndLink;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Channel {

    private String title;

    private URL link = null;

    private String description;

    private Date publishedDate;

    private String copyright;

    private String format;

    private String language;

    /**
     * Each setItems call appends to this list and the shown code never clears it, so calling
     * setChannel twice on one instance merges both feeds' items.
     */
    private ArrayList<Item> items;

    public Channel() {
        title = "";
        publishedDate = new Date();
        description = "";
        copyright = "";
        format = "";
        language = "";
        items = new ArrayList<Item>();
    }

    public void setChannel(SyndFeed fd, URL channelURL) {
        setCopyright(fd.getCopyright());
        setResourceTitle(fd.getTitle());
        setDescription(fd.getDescription());
        setPublishedDate(fd.getPublishedDate());
        URL u = null;
        String uval = fd.getLink();
        // A null or blank feed link leaves the current link untouched, which is null unless set
        // earlier.
        if (uval != null && !uval.trim().isEmpty()) {
            try {
                u = new URL(uval);
                setLink(u);
            } catch (MalformedURLException e) {
                if (channelURL != null && uval.startsWith("/")){
                    uval = channelURL.toString() + uval;
                }
                if (!uval.contains("www")){
                    uval = uval.replaceFirst("http://", "");
                    uval = "www." + uval;
                    System.out.println("\nOk link ?= "+ uval);
                }
                if (!uval.startsWith("http")){
                    uval = "http://" + uval;
                }
                try {
                    u = new URL(uval);
                } catch (MalformedURLException ex) {
                    System.out.println("This URL has smth strage as a values:" + uval);
                    Logger.getLogger(Channel.class.getName()).log(Level.SEVERE, null, ex);
                }
                setLink(u);
            }
        }
        // Must run after the link is set, since setItems resolves entry links through getUrl().
        setItems(fd.getEntries());
    }


    public void setLink(URL u) {
        link = u;
    }

    public void setFormat(String _format) {
        format = _format;
    }

    public void setCopyright(String _copyright) {
        copyright = _copyright;
    }

    public void setResourceTitle(String title) {
        this.title = title;
    }

    public void setPublishedDate(Date date) {
        publishedDate = date;
    }

    public void setDescription(String des) {
        description = des;
    }

    public void setLanguage(String _language) {
        language = _language;
    }

    public URL getUrl() {
        return link;
    }

    public String getResourceTitle() {
        return title;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getLanguage() {
        return language;
    }

    public String getFormat() {
        return format;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public Date getLastBuildDate() {
        return publishedDate;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Creates one Item per entry, in list order, and appends each to items.
     */
    void setItems(List<SyndEntry> entries) {
        Iterator<SyndEntry> ite = entries.iterator();
        while (ite.hasNext()) {
            SyndEntry e = ite.next();
            Item item = new Item();
            item.setTitle(e.getTitle());
            item.setDescription(e.getDescription());
            item.setPubDate(e.getPublishedDate());
            item.setCategories(e.getCategories());
            item.setCreated(e.getUpdatedDate());
            // A null author keeps the Item's empty-string default.
            if (e.getAuthor() != null) {
                item.setAuthor(e.getAuthor());
            }
            List<SyndLink> links = e.getLinks();
            Iterator<SyndLink> itlinks = links.iterator();
            // Only the first link of an entry is used. An entry with no links gets no URL, and
            // Item.toString then renders it as an empty string.
            if (itlinks.hasNext()) {
                SyndLink l = itlinks.next();
                try {
                    // The two-argument URL constructor resolves a relative href against the
                    // channel link, and an absolute href replaces it. With a null channel link
                    // only absolute hrefs parse. On failure the error is logged and the item is
                    // still added without a link.
                    URL u = new URL(getUrl(), l.getHref());
                    item.setLink(u);
                } catch (MalformedURLException ex) {
                    Logger.getLogger(Channel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            items.add(item);
        }
    }

    /**
     * Title is always included even when empty. URL and timestamp appear only when non-null, and
     * the remaining fields only when neither null nor empty.
     */
    public String getChannelInfo() {
        String aux = "\n\nCHANNEL INFO:\n"
                + (getUrl() == null ? "" : "URL= " + getUrl().toString())
                + "\nTitle= " + getResourceTitle()
                + (getLastBuildDate() == null ? "" : "\nTimestamp= " + getLastBuildDate().toString())
                + (getDescription() == null || getDescription().equals("") ? "" : "\nDescription= " + getDescription())
                + (getFormat() == null || getFormat().equals("") ? "" : "\nFormat= " + getFormat())
                + (getLanguage() == null || getLanguage().equals("") ? "" : "\nLanguage= " + getLanguage())
                + (getCopyright() == null || getCopyright().equals("") ? "" : "\nCopyright= " + getCopyright())
                + "\n\n";
        return aux;
    }

    @Override
    public String toString() {
        String print = getChannelInfo();
        Iterator<Item> it = getItems().iterator();
        while (it.hasNext()) {
            Item item = it.next();
            print += item.toString();
        }
        return print;
    }

}
