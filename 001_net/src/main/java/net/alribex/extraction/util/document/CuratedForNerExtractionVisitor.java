/*
 * Extracts body text reduced to short alphanumeric tokens, with periods after block elements.
 * beforeNode turns extraction on at body and returns true for ignored elements. For each text node
 * it re-encodes the text through textEncoding, collapses whitespace, keeps qualifying tokens and
 * appends them to a shared buffer. afterNode adds line breaks and periods when block elements end,
 * and getCurated normalizes the buffer's whitespace. The buffer grows across calls until reset, so
 * one instance handles one document at a time.
 */
package net.alribex.extraction.util.document;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

public class CuratedForNerExtractionVisitor extends TextContentExtractionVisitor {

	/**
	 * The encoding is used in beforeNode to encode and then decode every text node.
	 */
	public CuratedForNerExtractionVisitor(String encoding) {
		this.textEncoding = encoding;
	}
	
	
	
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\\s*"
            + "\\n" + "\\s*");
    private static final Pattern WHITESPACE_WITHOUT_NEWLINE_PATTERN = Pattern
            .compile("[ \\t\\x0B\\f\\r]+");

    /**
     * Matchers are created once per instance and reused through reset on each call.
     */
    private final Matcher WHITESPACE_MATCHER = WHITESPACE_PATTERN.matcher("");
    private final Matcher NEWLINE_MATCHER = NEWLINE_PATTERN.matcher("");
    private final Matcher WHITESPACE_WITHOUT_NEWLINE_MATCHER = WHITESPACE_WITHOUT_NEWLINE_PATTERN
            .matcher("");

    private static final Set<String> IGNORE_LIST = new HashSet<String>(
            Arrays.asList(new String[] { "script", "style", "applet",
                    "noframe", "noscript", "audio", "video", "canvas" }));

    /**
     * Points at the shared static set until addToIgnoreList copies it.
     */
    private Set<String> ignoreList = IGNORE_LIST;

    private final StringBuilder sb = new StringBuilder(0x8000);

    private static final Set<String> BLOCK_ELEMENTS = new HashSet<String>(
            Arrays.asList(new String[] { "address", "article", "aside",
                    "audio", "blockquote", "canvas", "dd", "div", "dl",
                    "fieldset", "figcaption", "figure", "footer", "form", "h1",
                    "h2", "h3", "h4", "h5", "h6", "header", "hgroup", "hr",
                    "noscript", "ol", "output", "p", "pre", "section", "table",
                    "td", "tfoot", "ul", "video", "br" }));

    private Set<String> blockElements = BLOCK_ELEMENTS;

    private boolean separateLinesByBlocks = false;

    @Override
    public void addToIgnoreList(String... nodeNames) {
        // Copying before the first addition keeps the static default unchanged for every other
        // instance.
        if (this.ignoreList == IGNORE_LIST) {
            this.ignoreList = new HashSet<String>(IGNORE_LIST);
        }
        this.ignoreList.addAll(Arrays.asList(nodeNames));
    }

    @Override
    public void addToBlockElements(String... nodeNames) {
        // Same copy on first addition as the ignore list, so BLOCK_ELEMENTS itself is never
        // modified.
        if (this.blockElements == BLOCK_ELEMENTS) {
            this.blockElements = new HashSet<String>(BLOCK_ELEMENTS);
        }
        this.blockElements.addAll(Arrays.asList(nodeNames));
    }

    @Override
    public boolean getSeparateLinesByBlocks() {
        return separateLinesByBlocks;
    }

    @Override
    public void setSeparateLinesByBlocks(boolean separateLinesByBlocks) {
        this.separateLinesByBlocks = separateLinesByBlocks;
    }

    
    private boolean extractContent = false;
    
    String textEncoding = null;
    
    
    @Override
    public boolean beforeNode(Node node) {
        // start extracting at body, skip ignored elements
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            if ("body".equals(node.getNodeName())) {
                extractContent = true;
            } else if (ignoreList.contains(node.getNodeName())) {
                return true;
            }
        }

        // add text
        if (extractContent && node.getNodeType() == Node.TEXT_NODE) {
            String text = node.getNodeValue();
            
            try {
				// Round-trips the text through the given encoding; if the encoding name is
				// unsupported, the error is printed and the text stays as it was.
				text=new String(text.getBytes(textEncoding),textEncoding);
			} catch (IOException e) {
				e.printStackTrace();
			} 
            
            // Collapses each whitespace run to one space and trims, so no newline survives this
            // step.
            text = text.replaceAll("\\s+", " ").trim();
            
            if (text.isEmpty() || text.equals(" ")){
            	return false;
            }
            
            
            
            String curatedText="";
            
            // After the collapse, tokens are separated by single spaces.
            String[] tokens=text.split("\\p{Space}");
            
            // keep only short alphanumeric tokens
            for(final String token : tokens){
            	
            	int tokenLength = token.length();
            	
            	// Keeps tokens shorter than 50 chars made only of \p{Alnum}, which covers ASCII
            	// letters and digits; e.g. "Hello, world 42" yields "world 42 " because the comma
            	// rules out "Hello,".
            	if( tokenLength < 50
            			&& token.matches("\\p{Alnum}+")){
            		curatedText+=token+" ";
            	}   
            	
            	
            }
            

            if (separateLinesByBlocks)
                curatedText = NEWLINE_MATCHER.reset(text).replaceAll(" ");
            // Only non-blank results are appended, and each ends with a space.
            if (!curatedText.trim().isEmpty()){
            	sb.append(curatedText);
            }
                
            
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
            // Uses the instance set, which addToBlockElements can extend.
            if (separateLinesByBlocks && blockElements.contains(node.getNodeName())){
                sb.append("\n");
            }             
            
            // Uses the static set, so names added through addToBlockElements get a newline but no
            // period. The period is skipped if the buffer already ends with one; e.g. "<p>Hello
            // world</p>" leaves "Hello world .".
            if (BLOCK_ELEMENTS.contains(node.getNodeName())){
            	if ( !sb.toString().endsWith(".") )
            		sb.append(".");
            }
        }
        return false;
    }

    @Override
    public boolean visitAttributes() {
        return false;
    }

    public String getCurated() {
        // With line separation on, each whitespace run containing a newline becomes one newline
        // and other runs become one space, e.g. "a \n\n b  c" gives "a\nb c"; otherwise every run
        // becomes one space.
        if (separateLinesByBlocks) {
            String text = NEWLINE_MATCHER.reset(sb.toString()).replaceAll(
                    "\n");
            return WHITESPACE_WITHOUT_NEWLINE_MATCHER.reset(text).replaceAll(
                    " ");
        }
        return WHITESPACE_MATCHER.reset(sb.toString()).replaceAll(" ");
    }

    @Override
    public void reset() {
        // Clears per-document state only; the ignore and block sets and the line mode are kept.
        extractContent = false;
        sb.setLength(0);
    }
}
