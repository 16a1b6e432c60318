/*
 * Checked exception for extraction failures, built with a message, a cause, or both.
 */
package net.alribex.extractor;

public class ExtractionException extends Exception {
	public ExtractionException () { }
	public ExtractionException (String s) { super(s); }
	public ExtractionException (Throwable e) { super(e); }
    public ExtractionException(String message, Throwable e) {
        super(message, e);
    }
	
}
