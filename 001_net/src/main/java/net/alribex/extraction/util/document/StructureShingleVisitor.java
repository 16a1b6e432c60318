/*
 * Computes a signature of page structure from the sequence of visited nodes. Each beforeNode call
 * pushes one value into a sliding window of the last windowSize node signatures. That value is a
 * hash of the markup for div, table and p elements, or -999 for any other node. The window is
 * turned into bytes and hashed with HashFamily, and each slot of the shingle vector keeps the
 * minimum over all windows so far. State builds up for one document and is read with
 * getShingleVector.
 */
package net.alribex.extraction.util.document;

import java.util.HashMap;

import net.alribex.extraction.util.HashFamily;
import net.alribex.extraction.util.NodeVisitor;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class StructureShingleVisitor implements NodeVisitor {

    private final int windowSize;
    private final int numHashFunctions;
    private final int[] window;
    private int insertPos;
    private final int[] shingle;
    private final int[] hashes;
    
    /**
     * Maps each markup hash to the markup string it came from; a later equal hash overwrites the
     * entry.
     */
    private HashMap<Integer, String> hashmap;


    public StructureShingleVisitor(final int windowSize,
            final int numHashFunctions) {
        this.windowSize = windowSize;
        this.numHashFunctions = numHashFunctions;
        window = new int[windowSize];
        insertPos = 0;
        shingle = new int[numHashFunctions];
        hashes = new int[numHashFunctions];
        hashmap = new HashMap<Integer, String>();
    }

    @Override
    public boolean beforeNode(Node node) {

        // 1) move back the window
        if (insertPos == windowSize) {
            // shift window to the left insert at back
            System.arraycopy(window, 1, window, 0, windowSize - 1);
            insertPos--;
        }
        
       // 2) create node signature  -999 if not interested
       int sigHash = hashNodeSignature(node);
       // Every node takes a window slot, so other nodes also push div, table and p signatures out;
       // e.g. with windowSize 2, after a div then a span the window holds [h(div markup), -999].
       window[insertPos++] = sigHash;
                
       
       // 3) calculate hashes
       HashFamily.createHashes(toBytes(window), hashes);
       
       
       // 4) compare hashes with current shingle
       for (int j = 0; j < numHashFunctions; j++) {
           // Slots start at 0 from construction and can only decrease through min.
           shingle[j] = Math.min(shingle[j], hashes[j]);
       }
       
       
       return false;
  
    }

    @Override
    public boolean afterNode(Node node) {
        return false;
    }

    @Override
    public boolean visitAttributes() {
        return false;
    }

    public int[] getShingleVector() {
        return shingle;
    }

    /**
     * Only div, table and p get a markup hash, and the flag is always true when encodeNode is
     * called.
     */
    private int hashNodeSignature(Node node){
    	
    	String nodeName=node.getNodeName();
    	boolean useAttributeInformation;
    	
    	if (nodeName.equals("div")){
    		useAttributeInformation = true;
    	}
    	else if (nodeName.equals("table")){   		
    		useAttributeInformation = true;
    	}
    	else if (nodeName.equals("p")){
    		useAttributeInformation = true;
    	}
    	else{
    		useAttributeInformation = false;
    	}
    	
    	if (useAttributeInformation)
    		return encodeNode(node, useAttributeInformation);
    	else
    		return -999;
    	
    }
    
        

    /**
     * Builds a key by joining the node name with each kept attribute's name and truncated value,
     * with no separators; e.g. a div with class "main" gives "divclassmain". The result is that
     * string's hashCode.
     */
    private int encodeNode(Node node, boolean encodeAttributeValues){
    	StringBuilder sb = new StringBuilder();
    	
    	/* lean node markup */
    	sb.append(node.getNodeName());

    	if (node.hasAttributes()) {
			NamedNodeMap attributes = node.getAttributes();
						
			for(int i=0; i<attributes.getLength(); i++){
				
				Node attribute = attributes.item(i);
				
				// Attributes named dfs, level or url, or whose name contains href, are skipped.
				String currentAttrName = attribute.getNodeName();
				
				/* skip these ones */
				if(currentAttrName.equals("dfs") || 
					currentAttrName.equals("level") || 
					currentAttrName.equals("url") ||
					currentAttrName.contains("href")) continue;				
				
				
				sb.append(currentAttrName);
				
				if (encodeAttributeValues){
				
					String currentValue = attribute.getNodeValue();
					sb.append(truncateValue(currentAttrName, currentValue));
				}
				
			}
    	}
    	
    	String elemMarkup = sb.toString();
    	
    	/* hashmap remember */
    	int hash = elemMarkup.hashCode();
    	
    	hashmap.put(new Integer(hash), elemMarkup);
    	
        return hash;
    }

    /**
     * Keeps the first space-separated word. If it ends in a digit or starts with digits, all
     * digits are removed, unless a digit run is followed by trailing letters: "item42" becomes
     * "item" and "12col" stays. A value made only of spaces splits into no parts and is returned
     * as is.
     */
    private String truncateValue(String attrName, String attVal){
    	// split by space
    	String[] rez = attVal.split(" ");

        if(rez.length > 0){
        	attVal = rez[0];
        	
            // replace digits of ids with the empty string
	    	if (
	    		attVal.matches(".+(\\p{Digit}+)") ||
	    		attVal.matches("(\\p{Digit}+).+")
	    	){
    			if (!attVal.matches(".+(\\p{Digit}+)\\p{Alpha}+")){
    				attVal = attVal.replaceAll("[0-9]","");
    			}
	    	}
        }
    	return attVal;    	
    }
    
    /**
     * Writes each int big-endian into four bytes, in window order.
     */
    private static final byte[] toBytes(final int[] values) {
        final byte[] bytes = new byte[values.length * 4];

        for (int i = 0; i < values.length; i++) {
            final int value = values[i];
            bytes[i * 4 + 0] = (byte) (value >>> 24);
            bytes[i * 4 + 1] = (byte) (value >>> 16);
            bytes[i * 4 + 2] = (byte) (value >>> 8);
            bytes[i * 4 + 3] = (byte) (value >>> 0);
        }

        return bytes;
    }
    
    private String printByteVector(int[] values){
    	String aux = "";
    	for (int element : values){
    		aux = aux + element + " ";
    	}
    	return aux;
    	
    }

}
