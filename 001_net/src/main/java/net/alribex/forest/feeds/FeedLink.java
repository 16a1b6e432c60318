/*
 * Reads a DOM element's title, rel and type attributes. It keeps the href only when the type is
 * the RSS, RDF or Atom feed MIME type. Any attribute that is absent leaves its field null.
 */
package net.alribex.forest.feeds;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class FeedLink {

    private String title;
    private String link;
    private String type;
    private String rel;

    public FeedLink(Node linkNode) {

        NamedNodeMap attrs = linkNode.getAttributes();

        // Every pass looks up the same named attributes, so the result equals a single pass. An
        // element with no attributes leaves all four fields null.
        for (int j = 0; j < attrs.getLength(); j++) {

            Node nameAttribute = attrs.getNamedItem("title");
            if (nameAttribute != null) {
                this.title = nameAttribute.getNodeValue();
            }

            Node relAttribute = attrs.getNamedItem("rel");
            if (relAttribute != null) {
                this.rel = relAttribute.getNodeValue();
            }

            Node typeAttribute = attrs.getNamedItem("type");
            if (typeAttribute != null) {
                this.type = typeAttribute.getNodeValue();

                if (type.equals("application/rss+xml")
                        || type.equals("application/rdf+xml")
                        || type.equals("application/atom+xml")) {
                    // For any other type, or no type at all, link stays null.
                    this.link = attrs.getNamedItem("href").getTextContent();
                }
            }

        }

    }


    public String getLink() {
        return link;
    }

    public String getType() {
        return type;
    }

    public String getRel() {
        return rel;
    }

    public String getTitle() {
        return title;
    }

}
