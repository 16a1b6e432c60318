/*
 * Holds one feed entry's fields, which Channel.setItems fills from a SyndEntry. Text fields start
 * as empty strings, dates as the construction time and categories as an empty list. The link
 * starts null and decides whether toString renders anything at all. isEmpty reports whether every
 * field is unset.
 */
package net.alribex.forest.feeds;

import com.sun.syndication.feed.synd.SyndCategory;
import com.sun.syndication.feed.synd.SyndContent;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores the metadata of a FEED element
 * 
 */
public class Item {

    private String id;

    private URL link = null;

    private String author;

    private String tagline;

    private String title;

    private Date pubDate;

    private Date lastUpdate;

    private String description;

    private List<SyndCategory> categories;

    public Item() {
        id = "";
        title = "";
        author = "";
        lastUpdate = new Date();
        pubDate = new Date();
        tagline = "";
        description = "";
        categories = new ArrayList<SyndCategory>();
    }

    public void setId(String _id) {
        id = _id;
    }

    public void setLink(URL u) {
        link = u;
    }

    public void setTagline(String tgln) {
        tagline = tgln;
    }

    public void setAuthor(String auth) {
        author = auth;
    }

    public void setTitle(String t) {
        title = t;
    }

    public void setPubDate(Date d) {
        pubDate = d;
    }

    /**
     * Stores into lastUpdate, which getcreated returns.
     */
    public void setCreated(Date d) {
        lastUpdate = d;
    }

    /**
     * Keeps only the text value of the content, not its type. des must be non-null.
     */
    public void setDescription(SyndContent des) {
        description = des.getValue();
    }

    public void setCategories(List<SyndCategory> categs) {
        categories = categs;
    }

    public URL getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public Date getcreated() {
        return lastUpdate;
    }

    public String getTagline() {
        return tagline;
    }

    public String getAuthor() {
        return author;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public List<SyndCategory> getCategories() {
        return categories;
    }

    /**
     * True only when id, link, title and both dates are null and description, author and tagline
     * are empty with no categories. The constructor's defaults alone do not satisfy it, since id
     * and title start as "" and both dates are set.
     */
    boolean isEmpty() {
        if (getId() == null && getLink() == null && getTitle() == null
                && getPubDate() == null && getcreated() == null
                && getDescription().toString().equals("") && getAuthor().toString().equals("")
                && getTagline().equals("") && getCategories().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // An item without a link renders as an empty string. Id, title, description, author and
        // tagline must be non-null here because they are compared with equals. A null publication
        // date prints "?".
        if(getLink()!=null){
        String print = "\n~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ITEM~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"
                + (getId().equals("") ? "" : "\nId= " + getId().toString())
                + (getLink() == null ? "" : "\nURL= " + getLink().toString())
                + (getTitle().equals("") ? "" : "\nTitle= " + getTitle())
                + (getPubDate() == null ? "?" : "\nPubDate= " + getPubDate().toString())
                + (getcreated() == null ? "" : "\nLastcreated= " + lastUpdate.toString())
                + (getDescription().toString().equals("") ? "" : "\nDescription= " + description)
                + (getAuthor().toString().equals("") ? "" : "\nAuthor= " + getAuthor().toString())
                + (getTagline().equals("") ? "" : "\nTagline= " + getTagline());
        print += "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~";
        return print;
        }
        else return "";
    }
}
