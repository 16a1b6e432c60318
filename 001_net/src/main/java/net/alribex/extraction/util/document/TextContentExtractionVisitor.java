/*
 * Extracts the text of the body as one string. beforeNode turns collection on at body, returns
 * true for elements in the ignore list and appends text node values to a buffer. afterNode turns
 * collection off when body or title ends and, in line mode, adds a newline after block elements.
 * getText collapses whitespace in the buffer, which builds up until reset.
 */
package net.alribex.extraction.util.document;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alribex.extraction.util.NodeVisitor;

import org.w3c.dom.Node;

public class TextContentExtractionVisitor implements NodeVisitor {

	
	private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");
	private static final Pattern NEWLINE_PATTERN = Pattern.compile("\\s*" + "\\n" + "\\s*");
	private static final Pattern WHITESPACE_WITHOUT_NEWLINE_PATTERN = Pattern.compile("[ \\t\\x0B\\f\\r]+");

	private final Matcher WHITESPACE_MATCHER = WHITESPACE_PATTERN.matcher("");
	private final Matcher NEWLINE_MATCHER = NEWLINE_PATTERN.matcher("");
	private final Matcher WHITESPACE_WITHOUT_NEWLINE_MATCHER = WHITESPACE_WITHOUT_NEWLINE_PATTERN.matcher("");

	private static final Set<String> IGNORE_LIST = new HashSet<String>(Arrays.asList(new String[] { "script", "style", "applet", "noframe",
			"noscript", "audio", "video", "canvas" }));

	private Set<String> ignoreList = IGNORE_LIST;

	private boolean extractContent = false;
	private final StringBuilder sb = new StringBuilder(0x8000);
	/**
	 * Set after each text node and cleared only when an element starts, so text nodes are joined
	 * by a space only if an element began between them: "foo<b>bar</b>" gives "foo bar", while
	 * "<b>foo</b>bar" gives "foobar".
	 */
	private boolean previousWasTextNode = false;

	private static final Set<String> BLOCK_ELEMENTS = new HashSet<String>(Arrays.asList(new String[] { "address", "article", "aside", "audio",
			"blockquote", "canvas", "dd", "div", "dl", "fieldset", "figcaption", "figure", "footer", "form", "h1", "h2", "h3", "h4", "h5", "h6",
			"header", "hgroup", "hr", "noscript", "ol", "output", "p", "pre", "section", "table", "td", "tfoot", "ul", "video", "br" }));

	public void addToIgnoreList(String... nodeNames) {
		if (this.ignoreList == IGNORE_LIST) {
			// Copied on first addition so the static default stays unchanged for other instances.
			this.ignoreList = new HashSet<String>(IGNORE_LIST);
		}
		this.ignoreList.addAll(Arrays.asList(nodeNames));
	}

	private Set<String> blockElements = BLOCK_ELEMENTS;

	public void addToBlockElements(String... nodeNames) {
		if (this.blockElements == BLOCK_ELEMENTS) {
			// Same copy on first addition as the ignore list.
			this.blockElements = new HashSet<String>(BLOCK_ELEMENTS);
		}
		this.blockElements.addAll(Arrays.asList(nodeNames));
	}

	private boolean separateLinesByBlocks = false;

	public boolean getSeparateLinesByBlocks() {
		return separateLinesByBlocks;
	}

	public void setSeparateLinesByBlocks(boolean separateLinesByBlocks) {
		this.separateLinesByBlocks = separateLinesByBlocks;
	}

	@Override
	public boolean beforeNode(Node node) {

		// start extracting at body, skip ignored elements
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			previousWasTextNode = false;
			if ("body".equals(node.getNodeName())) {
				extractContent = true;
			} else if (ignoreList.contains(node.getNodeName())) {
				return true;
			}
		}

		// add text
		if (extractContent && node.getNodeType() == Node.TEXT_NODE) {

			String text = node.getNodeValue();
			if (separateLinesByBlocks) {
				// In line mode, newlines inside text become spaces, so only the end of a block
				// element produces a line break.
				text = NEWLINE_MATCHER.reset(text).replaceAll(" ");
			}

			// Empty values add nothing but still set previousWasTextNode.
			if (text.length() > 0) {

				if (sb.length() > 0 && (!previousWasTextNode)) {
					sb.append(' ');
				}

				sb.append(text);
			}

			previousWasTextNode = true;

			return false;
		}

		return false;
	}

	@Override
	public boolean afterNode(Node node) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			if ("body".equals(node.getNodeName())) {
				extractContent = false;
			} else if ("title".equals(node.getNodeName())) {
				extractContent = false;
			}
			if (separateLinesByBlocks && blockElements.contains(node.getNodeName())) {
				sb.append("\n");
			}
		}
		return false;
	}

	@Override
	public boolean visitAttributes() {
		return false;
	}

	public String getText() {
		if (separateLinesByBlocks) {
			// Each whitespace run containing a newline becomes one newline, then remaining runs of
			// spaces, tabs, vertical tabs, form feeds and carriage returns become one space;
			// without line mode every whitespace run becomes one space.
			String text = NEWLINE_MATCHER.reset(sb.toString()).replaceAll("\n");
			return WHITESPACE_WITHOUT_NEWLINE_MATCHER.reset(text).replaceAll(" ");
		}
		return WHITESPACE_MATCHER.reset(sb.toString()).replaceAll(" ");
	}

	/**
	 * Keeps the ignore and block sets and the line mode.
	 */
	public void reset() {
		extractContent = false;
		previousWasTextNode = false;
		sb.setLength(0);
	}

}
