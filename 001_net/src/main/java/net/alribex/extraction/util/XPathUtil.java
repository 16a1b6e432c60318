/*
 * Builds XPath location strings for DOM nodes of an HTML or XHTML document and evaluates them
 * against that document. Expressions are compiled with one lazily created, shared XPath object
 * whose namespace context binds the prefix x to the XHTML namespace, so namespaced paths use x:
 * steps. getPath first builds a path with id anchors and x: prefixes, then retries with fewer
 * features, and returns the first one that compiles.
 */
package net.alribex.extraction.util;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.mortbay.log.Log;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtil {

	/**
	 * Created on the first compile by initXPath and reused for every later call.
	 */
	private static XPath xpath;

	public static NodeList evaluateXPath(XPathExpression expr, Document doc) throws Exception {
		return (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
	}

	public static Node getResultNode(XPathExpression expr, Document doc) throws Exception {
		return (Node) expr.evaluate(doc, XPathConstants.NODE);
	}

	public static NodeList evaluateXPath(String XPath, Document doc) throws Exception {
		XPathExpression expr = compileXPathQuery(XPath);
		if(expr!=null) {
			return evaluateXPath(expr, doc);
		} else return null;
	}

	/**
	 * Returns null when the expression does not compile; the error is only logged.
	 */
	public static XPathExpression compileXPathQuery(String expression) {
		if (xpath == null) {
			initXPath();
		}
		XPathExpression expr=null;
		try {
			expr = xpath.compile(expression);
		} catch(XPathExpressionException e) {
			Log.info("the xpath expression could not be compiled.");
		}
		return expr;
	}

	public static String getPath(Attr attribute, Node parent, Document doc) throws Exception {
		return getPathInt(attribute, parent, doc);
	}

	public static String getPath(Node node, Document doc) throws Exception {
		return getPathInt(null, node, doc);
	}

	private static String getPathInt(Attr attribute, Node node, Document doc) throws Exception  {
		// For an attribute, the parent's path gets an /@name step, since the path builder rejects
		// attribute nodes.
		String appendix = (attribute!=null)?("/@"+attribute.getNodeName()):"";
		String xpath = getPath(node, true, true)+appendix;
	
		System.out.println("found path = "+xpath+". Does it exist?");
		// The fallbacks run only when compilation fails, since evaluateXPath(String) returns null
		// just in that case.
		NodeList result = evaluateXPath(xpath, doc);
		if(result==null) {
			xpath = getPath(node, true, false)+appendix;
			result = evaluateXPath(xpath, doc);
		}
		if(result==null) {
			xpath = getPath(node, false, false)+appendix;
			result = evaluateXPath(xpath, doc);
		}
		if(result!=null) {
			System.out.println("true");
			for(int i=0; i<result.getLength(); i++) {
				Node resultNode = result.item(i);
				System.out.println("resultNode ="+resultNode);
			}
			return xpath;
		} else return null;
	}

	/**
	 * Gets the XPath path for a given node, walking up to the html element.
	 *
	 * @param node the node to build the path for
	 * @param uniqueIds whether an element's id attribute may anchor the path
	 * @param withNamespace whether element names get the {@code x:} prefix
	 * @return the XPath path
	 */
	private static String getPath(Node node, boolean uniqueIds, boolean withNamespace) {

		StringBuilder sb = new StringBuilder();

		System.out.println("constructing path for "+node.getNodeName()+"-->"+node.getNodeValue());

		// Walks from the node up through its parents, prepending one step per level, and stops at
		// the html element or, when uniqueIds is set, at the first ancestor with an id, which
		// anchors the path as //tag[@id='...'].
		while (node!=null) {
			if(node.getNodeName().equals("html")) {
				sb.insert(0, withNamespace ? "/x:html/" : "/html/");
				break;
			}
			if(node.getNodeName().equals("#text")) {
				// Example: a text node alone in the second of two p elements under body gives
				// /html/body/p[2]/text() without namespace.
				int index = getNodeIndex(node);
				if(index>0) sb.insert(0, "["+index+"]");
				sb.insert(0, "text()");
			} else if(node.getNodeType()==Node.ATTRIBUTE_NODE) {
				throw new RuntimeException("Not supported!");
			} else {
				if(uniqueIds && node.getAttributes()!=null && node.getAttributes().getNamedItem("id")!=null) {
					String id = node.getAttributes().getNamedItem("id").getNodeValue();
					sb.insert(0, "/");
					if(withNamespace) {
						sb.insert(0, "//x:"+node.getNodeName()+"[@id='"+id+"']");
					} else {
						sb.insert(0, "//"+node.getNodeName()+"[@id='"+id+"']");
					}
					break;
				} else {
					int index = getNodeIndex(node);
					sb.insert(0, "/");
					if(index>0) sb.insert(0, "["+index+"]");
					if(withNamespace) {
						sb.insert(0, "x:"+node.getNodeName());
					} else {
						sb.insert(0, node.getNodeName());
					}
					System.out.println(sb.toString());
				}
			}
			node = node.getParentNode();
		}
		System.out.println("finally :: "+sb.toString());
		return sb.toString();
	}

	/**
	 * Returns the 1-based position among siblings with the same node name, or 0 when no sibling
	 * shares the name so callers add no predicate; e.g. the third of three li elements gives 3.
	 */
	public static int getNodeIndex(Node node) {
		System.out.println("getting index ... "+node.getNodeName());
		boolean onlyNode = true;
		int count = 0;
		Node sibling = node;
		while((sibling = sibling.getPreviousSibling()) != null) {
			if(node.getNodeName().equals(sibling.getNodeName())) {
				count++;
				onlyNode = false;
			}
		}
		sibling = node;
		while((sibling = sibling.getNextSibling()) != null) {
			if(node.getNodeName().equals(sibling.getNodeName())) {
				onlyNode = false;
			}
		}
		if(!onlyNode) return count+1; else return 0;
	}

	private static void initXPath() {
		// The namespace context resolves only the prefix x; any other prefix maps to null.
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {
			@Override
			public String getNamespaceURI(String prefix) {
				if (prefix.equals("x")) {
					return "http://www.w3.org/1999/xhtml";
				}
				return null;
			}

			@Override
			public String getPrefix(String namespaceURI) {
				if (namespaceURI.equals("http://www.w3.org/1999/xhtml")) {
					return "x";
				}
				return null;
			}

			@Override
			public Iterator getPrefixes(String namespaceURI) {
				return null;
			}
		});
		XPathUtil.xpath = xpath;
	}

}
