package net.alribex.extraction.util;

import java.io.IOException;
import java.io.InputStream;

import net.alribex.extractor.ExtractionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cyberneko.html.parsers.DOMParser;
import org.cyberneko.html.parsers.SAXParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses HTML streams (NekoHTML, element and attribute names in lower case, missing html, head
 * and body elements added) into DOM documents, walks them with {@link NodeVisitor}s, and runs SAX
 * content handlers over them.
 */
public class DocumentUtil {

	private static final Log LOG = LogFactory.getLog(DocumentUtil.class);

	/**
	 * NekoHTML and Xerces property and feature names; the parsers take them as plain strings.
	 */
	private static final String NAMES_ELEMS = "http://cyberneko.org/html/properties/names/elems";
	private static final String NAMES_ATTRS = "http://cyberneko.org/html/properties/names/attrs";
	private static final String IGNORE_CHARSET = "http://cyberneko.org/html/features/scanner/ignore-specified-charset";
	private static final String DOCUMENT_CLASS = "http://apache.org/xml/properties/dom/document-class-name";
	private static final String DEFER_NODES = "http://apache.org/xml/features/dom/defer-node-expansion";
	private static final String NAMESPACES = "http://xml.org/sax/features/namespaces";

	/**
	 * Holds no state, so one instance can serve every caller.
	 */
	private static final DocumentUtil INSTANCE = new DocumentUtil();

	/**
	 * Parsers are not thread-safe, so every call builds its own; the shared instance holds no
	 * state.
	 */
	private DocumentUtil() {
	}

	public static DocumentUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Parses the stream, letting the page's own charset declaration decide the encoding.
	 */
	public Document getDocument(InputStream is) throws ExtractionException {
		return getDocument(is, null);
	}

	/**
	 * Parses the stream with the given encoding, which wins over any charset the page declares;
	 * a null encoding leaves the choice to the page.
	 */
	public Document getDocument(InputStream is, String encoding) throws ExtractionException {
		if (is == null) {
			throw new ExtractionException("No content stream to parse");
		}
		DOMParser parser = new DOMParser();
		try {
			// With deferred expansion off, every node is built during the parse instead of on
			// first access.
			parser.setProperty(DOCUMENT_CLASS, "org.apache.xerces.dom.DocumentImpl");
			parser.setFeature(DEFER_NODES, false);
			// Without namespace processing, node names are the plain lower-case tag names.
			parser.setFeature(NAMESPACES, false);
			parser.setProperty(NAMES_ELEMS, "lower");
			parser.setProperty(NAMES_ATTRS, "lower");
			if (encoding != null) {
				// Set only when an encoding is given. Otherwise a charset declared in the page
				// would override the encoding on the input source.
				parser.setFeature(IGNORE_CHARSET, true);
			}
			parser.parse(inputSource(is, encoding));
		} catch (SAXException ex) {
			throw new ExtractionException("Could not parse the HTML document", ex);
		} catch (IOException ex) {
			throw new ExtractionException("Could not read the HTML document", ex);
		}
		return parser.getDocument();
	}

	/**
	 * Parses the stream once and walks the document with each visitor in turn.
	 */
	public void runNodeVisitors(InputStream is, String encoding, NodeVisitor... visitors) throws ExtractionException {
		Document doc = getDocument(is, encoding);
		// Each visitor walks the same document from the top. A visitor that ends its walk early
		// does not stop the next one.
		for (NodeVisitor visitor : visitors) {
			walkHTML(doc, visitor);
		}
	}

	/**
	 * Streams the HTML through the handler; element names reach it in lower case.
	 */
	public void runSAXContentHandler(InputStream is, String encoding, ContentHandler handler) throws ExtractionException {
		SAXParser parser = new SAXParser();
		try {
			parser.setFeature(NAMESPACES, false);
			parser.setProperty(NAMES_ELEMS, "lower");
			parser.setProperty(NAMES_ATTRS, "lower");
			if (encoding != null) {
				parser.setFeature(IGNORE_CHARSET, true);
			}
			parser.setContentHandler(handler);
			parser.parse(inputSource(is, encoding));
		} catch (SAXException ex) {
			throw new ExtractionException("Could not parse the HTML document", ex);
		} catch (IOException ex) {
			throw new ExtractionException("Could not read the HTML document", ex);
		}
	}

	/**
	 * Walks the tree depth first from node. beforeNode returning true skips the node's subtree
	 * (its attributes, when the visitor asks for them, are visited right after it either way);
	 * afterNode is called for every node, and returning true ends the whole walk.
	 *
	 * @return true when the walk was ended by the visitor
	 */
	public static boolean walkHTML(Node node, NodeVisitor visitor) {
		// A null node is walked as empty and never counts as ended.
		if (node == null) {
			LOG.debug("Nothing to walk: no document");
			return false;
		}
		// beforeNode is called first, so skip is known before the children. Attributes are still
		// visited when skip is true.
		boolean skip = visitor.beforeNode(node);
		if (visitor.visitAttributes()) {
			NamedNodeMap attributes = node.getAttributes();
			if (attributes != null) {
				for (int i = 0; i < attributes.getLength(); i++) {
					Node attribute = attributes.item(i);
					// Each attribute gets beforeNode and afterNode back to back and has no
					// children walked. afterNode returning true on an attribute ends the whole
					// walk.
					visitor.beforeNode(attribute);
					if (visitor.afterNode(attribute)) {
						return true;
					}
				}
			}
		}
		if (!skip) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				// A true result from any descendant ends the walk at once; afterNode of the
				// ancestors is then not called.
				if (walkHTML(child, visitor)) {
					return true;
				}
			}
		}
		// Runs after all children, so the visitor has seen the whole subtree by then.
		return visitor.afterNode(node);
	}

	private static InputSource inputSource(InputStream is, String encoding) {
		InputSource source = new InputSource(is);
		if (encoding != null) {
			source.setEncoding(encoding);
		}
		return source;
	}
}
